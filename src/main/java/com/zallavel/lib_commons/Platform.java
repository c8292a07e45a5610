/*
 * Plain enum; the leading underscores let names that begin with a digit be legal identifiers.
 */
package com.zallavel.lib_commons;

/**
 * The joint-operation platforms; PlatformManager loads one adapter for each.
 */
public enum Platform {
    VIVO, _233, _4399, OPPO, XIAOMI, GOOGLE, GOOGLE_Max, GOOGLE_ADmob, OHAYOO, BYTEDANCE
}
