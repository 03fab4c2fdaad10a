package com.quabetra.spider.fragments;

import com.quabetra.spider.R;

// the card-back picker's info popup, in the form of PlayerAccountInfo
public class CardSelectorInfo extends PlayerAccountInfo {

    public CardSelectorInfo() {
        mTitleId = R.string.cardselector_info_title;
        mMessageId = R.string.cardselector_info_message;
    }
}
