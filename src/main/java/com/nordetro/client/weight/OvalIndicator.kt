/*
 * Draws a row of equal circles centred horizontally in the view, with the circle at pageIndex
 * painted in the selected colour and the rest in the unselected colour. Radius, gap and colours
 * are read once from XML attributes into two paints at construction. setupWithViewPager sets the
 * count and current index and requests a redraw. onMeasure fixes the height to one circle
 * diameter.
 */
package com.nordetro.client.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.nordetro.client.R

class OvalIndicator @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null)
    : View(context, attributeSet) {
    companion object {
        //默认选中颜色
        private const val DEF_SELECT_COLOR = Color.WHITE
        //默认非选中颜色
        private const val DEF_UNSELECT_COLOR = Color.LTGRAY
        //小圆点默认半径
        private const val DEF_RADIUS = 8f
    }
    /**
     * With a count below 1, onDraw draws nothing.
     */
    private var count: Int = 0 //指示物总数
    /**
     * An index outside 0 until count leaves every circle unselected.
     */
    private var pageIndex: Int = 0
    private var radius: Float = DEF_RADIUS
    private var selectColor: Int = DEF_SELECT_COLOR
    private var unSelectColor: Int = DEF_UNSELECT_COLOR
    /**
     * Gap between neighbouring circle edges, not between centres.
     */
    private var ovalInterval: Float = DEF_RADIUS

    private val selectPaint: Paint = Paint()
    private val unSelectPaint: Paint = Paint()

    init {
        // The fallback 8f is used directly as pixels, while XML dimensions arrive already
        // converted to pixels.
        val attrs = context.obtainStyledAttributes(attributeSet, R.styleable.OvalIndicator)
        radius = attrs.getDimension(R.styleable.OvalIndicator_oiRadius, DEF_RADIUS)
        ovalInterval = attrs.getDimension(R.styleable.OvalIndicator_oiInterval, DEF_RADIUS)
        selectColor = attrs.getColor(R.styleable.OvalIndicator_oiSelectColor, DEF_SELECT_COLOR)
        unSelectColor = attrs.getColor(R.styleable.OvalIndicator_oiUnSelectColor, DEF_UNSELECT_COLOR)
        attrs.recycle()
        selectPaint.color = selectColor
        unSelectPaint.color = unSelectColor
    }

    /**
     * No range check is made on either value.
     */
    fun setupWithViewPager(countTotal: Int, index: Int) {
        count = countTotal
        pageIndex = index
        invalidate()//重绘
    }

    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        if (count < 1) {
            return
        }
        val circleDia = radius * 2//圆直径
        // width为宽度，居中计算
        val startX = (width - (count * circleDia) - (count - 1) * ovalInterval) / 2
        // 一次循环画出一个圆
        for (i in 0 until count) {
            val circleLeft = startX + (ovalInterval + circleDia) * i
            // Top and bottom sit one radius above and below the vertical middle.
            canvas.drawOval(circleLeft, height / 2f - radius, circleLeft + circleDia, height / 2f + radius,
                    if (pageIndex == i) selectPaint else unSelectPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height ignores heightMeasureSpec and is always the diameter, and width is the spec size
        // in every measure mode.
        setMeasuredDimension(width, (radius * 2).toInt())
    }
}
