/*
 * Groups per-channel style values (colors, text sizes, padding) into a ChannelInfo that has only
 * getters and is built through its Builder. It also carries two mutable sub-objects, ThemeColors
 * and ChannelStyle. Every int and float starts at UNSET and keeps it unless its builder setter is
 * called, so readers such as StyleBinder can tell a missing value from a real one. The constructor
 * copies the builder's fields one by one, while ThemeColors and ChannelStyle are passed by
 * reference, not copied.
 */
package com.dalrira.news.config.style;

import android.graphics.Color;

import com.dalrira.news.annotation.KeepSource;

/**
 * 频道样式信息
 * */
@KeepSource
public class ChannelInfo {
    /**
     * Sentinel for a value that was not set, shared by int colors and float sizes; in float fields
     * it is stored as -1.0f.
     */
    public static final int UNSET = -1;
    private int primaryColor = UNSET;
    private float textSize = UNSET;
    private int textColor = UNSET;
    private int subTextColor = UNSET;
    private int backgroundColor = UNSET;

    private float timeTextSize = UNSET;
    private int timeTextColor = UNSET;
    private float originTextSize = UNSET;
    private int originTextColor = UNSET;
    private float tagTextSize = UNSET;
    private float paddingSize = UNSET;
    private int tagTextColor = UNSET;

    private int tagBackgroundColor = UNSET;
    /**
     * Stays null unless the builder received one, so readers must check before use.
     */
    private ThemeColors themeColors = null;

    private ChannelStyle channelStyle = null;

    /**
     * Private, so instances come only from Builder.build. Later builder calls do not change this
     * instance. The ThemeColors and ChannelStyle objects, however, are the same ones the builder
     * holds, so changes made to them show through.
     */
    private ChannelInfo(Builder builder) {
        this.primaryColor = builder.primaryColor;
        this.textSize = builder.textSize;
        this.textColor = builder.textColor;
        this.subTextColor = builder.subTextColor;
        this.backgroundColor = builder.backgroundColor;

        this.timeTextSize = builder.timeTextSize;
        this.timeTextColor = builder.timeTextColor;
        this.originTextSize = builder.originTextSize;
        this.originTextColor = builder.originTextColor;
        this.tagTextSize = builder.tagTextSize;

        this.themeColors = builder.themeColors;
        this.channelStyle = builder.channelStyle;

        this.paddingSize = builder.paddingSize;
        this.tagTextColor = builder.tagTextColor;
        this.tagBackgroundColor = builder.tagBackgroundColor;
    }

    /**
     * These getters return UNSET (-1) for values never set; check before applying, as StyleBinder
     * does.
     */
    public int getPrimaryColor() {
        return primaryColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getSubTextColor() {
        return subTextColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getTimeTextSize() {
        return timeTextSize;
    }

    public int getTimeTextColor() {
        return timeTextColor;
    }

    public float getOriginTextSize() {
        return originTextSize;
    }

    public int getOriginTextColor() {
        return originTextColor;
    }

    public float getTagTextSize() {
        return tagTextSize;
    }

    public float getPaddingSize() {return paddingSize;}

    public int getTagTextColor() {return tagTextColor;}

    public int getTagBackgroundColor() {return tagBackgroundColor;}

    public ThemeColors getThemeColors() {
        return themeColors;
    }

    public ChannelStyle getChannelStyle() {
        return channelStyle;
    }


    /**
     * Each setter stores one value and returns this for chaining; anything not set stays UNSET or
     * null. build may be called more than once, and every result shares the same ThemeColors and
     * ChannelStyle objects.
     */
    @KeepSource
    public static class Builder {

        private int primaryColor = UNSET;
        private float textSize = UNSET;
        private int textColor = UNSET;
        private int subTextColor = UNSET;
        private int backgroundColor = UNSET;
        private float timeTextSize = UNSET;
        private int timeTextColor = UNSET;
        private float originTextSize = UNSET;
        private int originTextColor = UNSET;
        private float tagTextSize = UNSET;

        private float paddingSize = UNSET;
        private int tagTextColor = UNSET;
        private int tagBackgroundColor = UNSET;

        private ThemeColors themeColors = null;
        private ChannelStyle channelStyle = null;

        public Builder() {
        }

        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setPrimaryColor(int primaryColor) {
            this.primaryColor = primaryColor;
            return this;
        }

        public Builder setSubTextColor(int subTextColor) {
            this.subTextColor = subTextColor;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setTimeTextSize(float timeTextSize) {
            this.timeTextSize = timeTextSize;
            return this;
        }

        public Builder setTimeTextColor(int timeTextColor) {
            this.timeTextColor = timeTextColor;
            return this;
        }

        public Builder setOriginTextSize(float originTextSize) {
            this.originTextSize = originTextSize;
            return this;
        }

        public Builder setOriginTextColor(int originTextColor) {
            this.originTextColor = originTextColor;
            return this;
        }

        public Builder setTagTextSize(float tagTextSize) {
            this.tagTextSize = tagTextSize;
            return this;
        }

        public Builder setThemeColors(ThemeColors themeColors) {
            this.themeColors = themeColors;
            return this;
        }

        public Builder setChannelStyle(ChannelStyle channelStyle) {
            this.channelStyle = channelStyle;
            return this;
        }
        public Builder setPaddingSize(float paddingSize) {
            this.paddingSize = paddingSize;
            return this;
        }

        public Builder setTagTextColor(int tagTextColor) {
            this.tagTextColor = tagTextColor;
            return this;
        }

        public Builder setTagBackgroundColor(int tagBackgroundColor) {
            this.tagBackgroundColor = tagBackgroundColor;
            return this;
        }

        public ChannelInfo build() {
            return new ChannelInfo(this);
        }

    }

    /**
     * Mutable holder of theme colors and a border width, all starting at UNSET. Unlike the
     * Builder, its setters return void, so calls cannot be chained.
     */
    @KeepSource
    public static class ThemeColors {
        private int primaryColor = ChannelInfo.UNSET;
        private int secondaryColor = ChannelInfo.UNSET;
        private int accentColor = ChannelInfo.UNSET;
        private int borderColor = ChannelInfo.UNSET;
        private int dividerColor = ChannelInfo.UNSET;
        /**
         * A float field, so UNSET is stored here as -1.0f.
         */
        private float borderWidth = ChannelInfo.UNSET;
        private int maskColor = ChannelInfo.UNSET;

        public void setPrimaryColor(int primaryColor) {
            this.primaryColor = primaryColor;
        }

        public void setSecondaryColor(int secondaryColor) {
            this.secondaryColor = secondaryColor;
        }

        public int getPrimaryColor() {
            return this.primaryColor;
        }

        public int getSecondaryColor() {
            return this.secondaryColor;
        }

        public void setAccentColor(int accentColor) {
            this.accentColor = accentColor;
        }

        public int getAccentColor() {
            return this.accentColor;
        }

        public void setDividerColor(int dividerColor) {
            this.dividerColor = dividerColor;
        }

        public int getDividerColor() {
            return this.dividerColor;
        }

        public void setBorderColor(int borderColor) {
            this.borderColor = borderColor;
        }

        public int getBorderColor() {
            return this.borderColor;
        }

        public float getBorderWidth() {
            return this.borderWidth;
        }

        public void setBorderWidth(float borderWidth) {
            this.borderWidth = borderWidth;
        }

        public void setMaskColor(int maskColor) {
            this.maskColor = maskColor;
        }

        public int getMaskColor() {
            return this.maskColor;
        }
    }

    /**
     * Mutable style whose fields start with concrete defaults instead of UNSET, so no sentinel
     * check is needed before use.
     */
    @KeepSource
    public static class ChannelStyle {
        /**
         * Color.parseColor runs on every construction and throws IllegalArgumentException for a
         * malformed string; both strings here use the accepted hex form.
         */
        private int shadowColor = Color.parseColor("#34000000");
        private float textSize = 14.0F;
        private int alignment = 0;
        private int backgroundColor = Color.TRANSPARENT;
        private int indicatorColor = Color.parseColor("#3296FA");

        public void setShadowColor(int shadowColor) {
            this.shadowColor = shadowColor;
        }

        public int getShadowColor() {
            return this.shadowColor;
        }

        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public float getTextSize() {
            return this.textSize;
        }

        public void setAlignment(int alignment) {
            this.alignment = alignment;
        }

        public int getAlignment() {
            return this.alignment;
        }

        /**
         * backgroundColor and indicatorColor have no setter in this class; only the defaults above
         * assign them here.
         */
        public int getBackgroundColor() {
            return this.backgroundColor;
        }

        public int getIndicatorColor() {
            return this.indicatorColor;
        }

    }


}
