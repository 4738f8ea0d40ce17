/*
 * Caches a user's profile fields in key-value storage through SPUtils and reads them back.
 * saveInfo writes each non-null field of a UserModel under a fixed string key. Each static getter
 * reads the same key through the MyApplication instance, so callers need no Context to read. The
 * keys used by put and get must stay identical for a saved value to be found again.
 */
package com.nordetro.client.utils;

import android.content.Context;

import com.nordetro.client.base.MyApplication;
import com.nordetro.client.models.UserModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UserInfoUtils {

    public void getUserInfo(Context context){


    }

    /**
     * Only the first element of result is stored, and an empty list makes get(0) throw before
     * anything is written. The Context passed here is used only for writing; the getters use
     * MyApplication's instance instead.
     */
    public  static void saveInfo(Context context, @NotNull List<UserModel> result){
        UserModel model = result.get(0);
        // A null field is skipped, so this call writes nothing under that key and whatever an
        // earlier call stored there is left as is.
        if (model.getToken() != null){
            SPUtils.put(context, "token", model.getToken());
        }
        if (model.getRealname() != null){
            SPUtils.put(context, "realname", model.getRealname());
        }
        if (model.getProfile() != null){
            SPUtils.put(context, "profile", model.getProfile());
        }
        if (model.getProvince() != null){
            SPUtils.put(context, "province", model.getProvince());
        }
        if (model.getCity() != null){
            SPUtils.put(context, "city", model.getCity());
        }
        if (model.getDistrict() != null){
            SPUtils.put(context, "district", model.getDistrict());
        }
        if (model.getAddress() != null){
            SPUtils.put(context, "address", model.getAddress());
        }
        if (model.getMobile() != null){
            SPUtils.put(context, "mobile", model.getMobile());
        }
        if (model.getFp_status() != null){
            SPUtils.put(context, "fp_status", model.getFp_status());
        }
    }

    /**
     * Each getter passes "" as the fallback and casts whatever SPUtils returns to String, so each
     * of these keys must only ever hold a String value.
     */
    public static String getToken(){
        return  (String) SPUtils.get(MyApplication.getInstances(),"token","");
    }

    public static String getRealname(){
        return  (String) SPUtils.get(MyApplication.getInstances(),"realname","");
    }

    public static String getProfile(){
        return  (String) SPUtils.get(MyApplication.getInstances(),"profile","");
    }

    public static String getProvince(){
        return  (String) SPUtils.get(MyApplication.getInstances(),"province","");
    }

    public static String getCity(){
        return  (String) SPUtils.get(MyApplication.getInstances(),"city","");
    }

    public static String getDistrict(){
        return  (String) SPUtils.get(MyApplication.getInstances(),"district","");
    }

    public static String getAddress(){
        return  (String) SPUtils.get(MyApplication.getInstances(),"address","");
    }

    public static String getMobile(){
        return  (String) SPUtils.get(MyApplication.getInstances(),"mobile","");
    }

    public static String getFpStatus(){
        return  (String) SPUtils.get(MyApplication.getInstances(),"fp_status","");
    }


}
