package com.vallafen.model;

/**
 * A group-buy row (GroupBuyActivity, GroupBuyAdapter), read and filled under GroupItem's names.
 */
public class AddressInfo extends GroupItem {
}
