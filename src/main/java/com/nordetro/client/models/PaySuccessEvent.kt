/*
 * Declares no fields or methods, so its instances carry no data.
 */
package com.nordetro.client.models

class PaySuccessEvent {
}
