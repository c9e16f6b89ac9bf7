// Stand-in for the PAX A920 SDK's ASCII font sizes (a device that can't be had here).
package com.pax.dal.entity;

public enum EFontTypeAscii {
    FONT_8_16
}
