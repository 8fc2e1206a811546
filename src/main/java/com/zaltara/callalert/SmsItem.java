package com.zaltara.callalert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

public class SmsItem implements Parcelable, Comparable {
	private String senderPhoneNumber;
	private String recipientNumbers;
	private String body;
	private long time_sent;
	private long time_received;
	private String senderName;
	private boolean isLolliPop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	private int MAX_INT = Integer.MAX_VALUE;
	private int MIN_INT = Integer.MIN_VALUE;
	
	public SmsItem() {}
	
	public SmsItem(Parcel input) {
		String[] intermediateArray = new String[6];
		input.readStringArray(intermediateArray);
		senderPhoneNumber = intermediateArray[0];
		recipientNumbers = intermediateArray[1];
		body = intermediateArray[2];
		time_sent = Long.valueOf(intermediateArray[3]);
		time_received = Long.valueOf(intermediateArray[4]);
		senderName = intermediateArray[5];
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		String[] intermediateArray = new String[] {senderPhoneNumber, recipientNumbers, body,
				String.valueOf(time_sent), String.valueOf(time_received), getSenderName()};
		out.writeStringArray(intermediateArray);
	}
	
	public static final Parcelable.Creator<SmsItem> CREATOR
	= new Parcelable.Creator<SmsItem>() {
		public SmsItem createFromParcel(Parcel in) {
			return new SmsItem(in);
		}
		
		public SmsItem[] newArray(int size) {
			return new SmsItem[size];
		}
	};
	
	@Override
	public int compareTo(Object another) {
		if (another instanceof SmsItem) {
			long time_diff = getTime_sent() - ((SmsItem)another).getTime_sent();
			if (time_diff > MAX_INT) {
				time_diff = MAX_INT;
			}
			else if (time_diff < MIN_INT) {
				time_diff = MIN_INT;
			}
			return (int) time_diff;
		}
		else {
			return 0;
		}
	}
	
	public String getSenderPhoneNumber() {
		return senderPhoneNumber;
	}
	
	public void setSenderPhoneNumber(String senderPhoneNumber) {
		this.senderPhoneNumber = senderPhoneNumber;
	}
	
	public String getRecipientNumbers() {
		return recipientNumbers;
	}
	
	public void setRecipientNumbers(String recipientNumbers) {
		this.recipientNumbers = recipientNumbers;
	}
	
	public String getBody() {
		return body;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public long getTime_sent() {
		// Time sent is sometimes not reported (getting 0 value). If this is the case use date
		// received for comparison. If this is also 0, will be meaningless, but can't do much
		// about that.
		if (time_sent <= 0) {
			return time_received;
		}
		return time_sent;
	}
	
	public void setTime_sent(long time_sent) {
		this.time_sent = time_sent;
	}
	
	public long getTime_received() {
		return time_received;
	}
	
	public void setTime_received(long time_received) {
		this.time_received = time_received;
	}
	
	/*
	 * If device is lollipop and later, use new method to format phone number, which
	 * requires specification of country code which is hardcoded here. If the number
	 * is not stored, return "Unknown".
	 */
	
	@SuppressLint("NewApi")
	public String getFormattedSenderPhoneNumber(Context context) {
		String returnedNumber = senderPhoneNumber;
		if (senderPhoneNumber == null || senderPhoneNumber.equals("") ||
				senderPhoneNumber.equals("?")) {
			returnedNumber = context.getString(R.string.unknown_number);
		}
		else if (isLolliPop) {
			String formatted = PhoneNumberUtils.formatNumberToE164(senderPhoneNumber, "US");
			if (formatted != null) {
				// If there is an error in conversion, pass number in and use number as
				// originally stored in one argument.
				if (formatted.equals(senderPhoneNumber)) {
					returnedNumber = PhoneNumberUtils.formatNumber(senderPhoneNumber, formatted, "US");
				}
				else {
					returnedNumber = formatted;
				}
			}
		}
		else {
			returnedNumber = PhoneNumberUtils.formatNumber(senderPhoneNumber);
		}
		return returnedNumber;
	}

	public String getSenderName() {
		if (senderName == null) {
			return "";
		}
		else {
			return senderName;
		}
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
}
