/*
 * Display data for a dialog: a package id, a title, a description, a subtitle, screenshot strings
 * and two colour strings. All fields are public, and each getter returns its field unchanged.
 */
package com.syvovik.client.business.webclient.model.dto;

import java.util.List;

public class SyvoVikProDto {

    public int packageId;
    public String title;
    public String description;
    public String subtitle;
    public List<String> screenshots;
    public String titleHexColor;
    public String subtitleHexColor;

    /**
     * Named getSubTitle, with a capital T, though the field is subtitle. Code that calls it must
     * use this spelling.
     */
    public String getSubTitle() {
        return subtitle;
    }

    public int getPackageId() {
        return packageId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getScreenshots() {
        return screenshots;
    }

    public String getTitleHexColor() {
        return titleHexColor;
    }

    public String getSubtitleHexColor() {
        return subtitleHexColor;
    }
}
