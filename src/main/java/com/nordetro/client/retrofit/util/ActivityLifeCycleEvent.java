/*
 * Names activity lifecycle stages in their usual order of occurrence.
 */
package com.nordetro.client.retrofit.util;

public enum ActivityLifeCycleEvent {
    CREATE, START, RESUME, PAUSE, STOP, DESTROY
}
