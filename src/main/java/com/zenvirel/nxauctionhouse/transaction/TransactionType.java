/*
 * Names the eighteen kinds of economy or market event a Transaction is tagged with;
 * TransactionManager stores each by its constant name.
 */
package com.zenvirel.nxauctionhouse.transaction;

/**
 * Type of economy or market transaction.
 */
public enum TransactionType {
    AUCTION_PURCHASE,
    AUCTION_LIST,
    AUCTION_CANCEL,
    AUCTION_EXPIRE,
    AUCTION_PAYOUT,
    AUCTION_TAX,
    WAREHOUSE_DEPOSIT,
    WAREHOUSE_CLAIM,
    TRADE,
    AUCTION_BID,
    AUCTION_WIN,
    ORDER_PLACE,
    ORDER_FULFILL,
    COUPON_APPLY,
    BANK_DEPOSIT,
    BANK_WITHDRAWAL,
    ADMIN_TRANSFER,
    RETURNS_CLAIM
}
