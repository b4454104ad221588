/*
 * Special keys recognised at the console, plus UNFINISHED and UNKNOWN values.
 */
package com.alipay.cloudengine.kernel.console.common;

/**
 * <p/>
 * 控制台键入的key
 */
public enum KEYS {
    UP, DOWN, RIGHT, LEFT, CENTER, HOME, END, PGUP, PGDN, INS, DEL, UNFINISHED, UNKNOWN
}
