// Stand-in for the PAX A920 SDK's extended font sizes (a device that can't be had here).
package com.pax.dal.entity;

public enum EFontTypeExtCode {
    FONT_16_16
}
