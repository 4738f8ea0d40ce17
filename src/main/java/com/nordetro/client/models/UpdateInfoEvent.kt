/*
 * Empty class with no fields, so instances differ only by reference identity.
 */
package com.nordetro.client.models

class UpdateInfoEvent {
}
