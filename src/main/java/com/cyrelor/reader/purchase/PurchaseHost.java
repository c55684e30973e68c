/*
 * Implemented by the hosting activity so PurchaseHandler can reach the Activity and the billing
 * helper it launches purchases through.
 */
package com.cyrelor.reader.purchase;

import android.app.Activity;

import org.onepf.oms.f;

/**
 * Simple interface to be implemented by the activity to handle plumbing with its billing helper.
 */
public interface PurchaseHost {

    public boolean isConnected();

    public f getBillingHelper();

    public Activity getActivity();
}
