/*
 * Groups an int menu id with int title and image ids, all set by the constructor and changeable
 * through setters.
 */
package com.galsanor.auctioneer.classes;

public class MenuItems {

	int menuId;
	int menuTitleId;
	int menuImageResourceId;

	public MenuItems(int id, int title, int imageResource) {
		this.menuId = id;
		this.menuTitleId = title;
		this.menuImageResourceId = imageResource;
	}

	public int getMenuId() {
		return menuId;
	}

	public void setMenuId(int id) {
		this.menuId = id;
	}

	/**
	 * Returns menuTitleId even though the accessor name spells "title" in lower case.
	 */
	public int getMenutitleId() {
		return menuTitleId;
	}

	public void setMenutitleId(int cardTitleId) {
		this.menuTitleId = cardTitleId;
	}

	public int getMenuImageResourceId() {
		return menuImageResourceId;
	}

	public void setMenuImageResourceId(int imageResourceId) {
		this.menuImageResourceId = imageResourceId;
	}

}
