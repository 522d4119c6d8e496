/*
 * Serializable record of one notification sound item. It holds the item, genre and gift ids, the
 * name, billing and purchase flags, the price, the billing code, the content URL and counters. The
 * two package-private constructors fill the listing fields, one with a purchase date and one
 * without. Other code can also use the public no-argument constructor and the setters to fill it
 * field by field. Because it is Serializable, the whole object can travel in an Intent extra or a
 * Bundle.
 */
package com.elrotec.android.bellring365.data;

import java.io.Serializable;

/**
 * 알림음 데이터 정보
 */
public class NotiSoundDataNew implements Serializable {

	private String giftId;
	/**
	 * No constructor sets this, so it stays 0 until setPayNotiSoundOrderNumber is called.
	 */
	private int payNotiSoundOrderNumber;
	private String itemId;
	private String genreId;
	private String name;
	private String billingYn;
	private String purchasedYn;
	private String purchasedDate;
	private String price;
	private String billingCode;
	private String contentUrl;
	/**
	 * Stored as a String, and neither constructor sets it.
	 */
	private String remainCount;
	
	public NotiSoundDataNew() {
	}
	
	/**
	 * Leaves purchasedDate, giftId and remainCount null and the order number 0; only classes in
	 * this package can call it.
	 */
	NotiSoundDataNew(String itemId, String genreId, String name, String billingYn, 
			String purchasedYn, String price, String billingCode, String contentUrl) {
		this.itemId = itemId;
		this.genreId = genreId;
		this.name = name;
		this.billingYn = billingYn;
		this.purchasedYn = purchasedYn;
		this.price = price;
		this.billingCode = billingCode;
		this.contentUrl = contentUrl;
	}
	
	/**
	 * Same fields as the constructor above, plus purchasedDate; giftId, remainCount and the order
	 * number stay unset.
	 */
	NotiSoundDataNew(String itemId, String genreId, String name, String billingYn, String purchasedYn, 
			String purchasedDate, String price, String billingCode, String contentUrl) {
		this.itemId = itemId;
		this.genreId = genreId;
		this.name = name;
		this.billingYn = billingYn;
		this.purchasedYn = purchasedYn;
		this.purchasedDate = purchasedDate;
		this.price = price;
		this.billingCode = billingCode;
		this.contentUrl = contentUrl;
	}
	
	@Override
	public String toString() {
		
		// Writes one name=value line per listing field, and a null field prints as null. giftId,
		// payNotiSoundOrderNumber and remainCount are left out.
		StringBuffer msgBuffer = new StringBuffer();
		
		msgBuffer.append("itemId=" + itemId).append("\n");
		msgBuffer.append("genreId=" + genreId).append("\n");
		msgBuffer.append("name=" + name).append("\n");
		msgBuffer.append("billingYn=" + billingYn).append("\n");
		msgBuffer.append("purchasedYn=" + purchasedYn).append("\n");
		msgBuffer.append("purchasedDate=" + purchasedDate).append("\n");
		msgBuffer.append("price=" + price).append("\n");
		msgBuffer.append("billingCode=" + billingCode).append("\n");
		msgBuffer.append("contentUrl=" + contentUrl).append("\n");
		
		return msgBuffer.toString();
	}

	public String getName() {
		return name;
	}

	public int getPayNotiSoundOrderNumber() {
		return payNotiSoundOrderNumber;
	}

	public void setPayNotiSoundOrderNumber(int payNotiSoundOrderNumber) {
		this.payNotiSoundOrderNumber = payNotiSoundOrderNumber;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getBillingYn() {
		return billingYn;
	}

	public void setBillingYn(String billingYn) {
		this.billingYn = billingYn;
	}

	public String getPurchasedYn() {
		return purchasedYn;
	}

	public void setPurchasedYn(String purchasedYn) {
		this.purchasedYn = purchasedYn;
	}

	public String getPurchasedDate() {
		return purchasedDate;
	}

	public void setPurchasedDate(String purchasedDate) {
		this.purchasedDate = purchasedDate;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getBillingCode() {
		return billingCode;
	}

	public void setBillingCode(String billingCode) {
		this.billingCode = billingCode;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getGenreId() {
		return genreId;
	}

	public void setGenreId(String genreId) {
		this.genreId = genreId;
	}

	public String getRemainCount() {
		return remainCount;
	}

	public void setRemainCount(String remainCount) {
		this.remainCount = remainCount;
	}

	public String getGiftId() {
        return giftId;
    }

    public void setGiftId(String giftId) {
        // A null gift id is ignored and the earlier value kept. Any other value is stored trimmed,
        // for example " G1 " becomes G1.
        if(giftId != null) {
		    this.giftId = giftId.trim();
        }
    }
}
