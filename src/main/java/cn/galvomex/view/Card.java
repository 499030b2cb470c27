/*
 * Adds a title, a date and an ordered list of sub-cards to the picture-and-text card; getSubCards
 * hands out the list itself, so later appends show through it and callers can change it.
 */
package cn.galvomex.view;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A message card: picture, text, title and date, followed by sub-cards in the order appended.
 */
public class Card extends BaseCard {
	private String mTitle;
	private String mDate;
	private List<BaseCard> mSubCards = new ArrayList<BaseCard>();

	public Card(Bitmap bitmap, String description, String title, String date) {
		super(bitmap, description);
		this.mTitle = title;
		this.mDate = date;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDate() {
		return mDate;
	}

	public void appendCard(BaseCard card) {
		mSubCards.add(card);
	}

	public List<BaseCard> getSubCards() {
		return mSubCards;
	}
}
