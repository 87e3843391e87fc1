/*
 * Carries one result's title, thumbnail URL and image URL through plain getters and setters, and
 * each field stays null until it is set.
 */
package com.cylelia.imagesearch.adapters;

/**
 * One image search result.
 */
public class GoogleImageBean {
	private String title;
	private String thumbUrl;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
