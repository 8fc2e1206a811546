/*
 * Parcelable record of one call, missed call or voicemail entry: number, date, caller name,
 * location, message text, type and a state timestamp. writeToParcel flattens eight fields into a
 * string array in a fixed order that the Parcel constructor reads back by index, so the two must
 * change together. possibleScam and isBlocked are not parceled and come back false. Several
 * getters substitute defaults for null, and number formatting uses US as the default region.
 */
package com.zaltara.callalert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

import java.util.Date;

public class CallItem implements Parcelable {

	/**
	 * These are the values for callType. The String constructor sets -1, which neither
	 * isPhoneCallNotification nor isVoiceMailNotification accepts.
	 */
	public static int CALL_TYPE_CALL = 0;
	public static int CALL_TYPE_MISSED_CALL = 1;
	public static int CALL_TYPE_VOICE_MAIL = 2;

	private String phoneNumber;
	private Date callDate;
	private String callerName;
	private String location;
	private String messageText;
	private boolean possibleScam = false;
	private boolean hasPhoneNumber;
	private Long stateTime;
	
	private boolean isBlocked = false;
	
	/**
	 * Computed per instance from the running SDK, including instances rebuilt from a Parcel.
	 */
	private boolean isLolliPop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	private int callType;
	
	public CallItem(String phoneNumber, Date callDate) {
		setPhoneNumber(phoneNumber);
		setCallDate(callDate);
		this.callType = -1;
		
		// A null or empty number clears the flag. isHasPhoneNumber also treats "?" as no number.
		if (phoneNumber != null && !phoneNumber.equals(""))
			hasPhoneNumber = true;
		else
			hasPhoneNumber = false;
		this.callerName = "";
		
		this.messageText = "";
		// Defaults to the creation time in epoch milliseconds.
		this.stateTime = System.currentTimeMillis();
	}

	public CallItem(Parcel in){
		// The indexes must match the order used in writeToParcel. The date, flag, type and state
		// time come back by parsing their strings.
		String[] data = new String[8];
		 
		in.readStringArray(data);
		this.phoneNumber = data[0];
		Long when = Long.valueOf(data[1]);
		this.callDate =  new Date(when.longValue());
		this.hasPhoneNumber = Boolean.valueOf(data[2]);
		this.callType = Integer.valueOf(data[3]).intValue();
		this.callerName = data[4];
		this.location = data[5];
		this.messageText = data[6];
		this.stateTime = Long.valueOf(data[7]);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// getCallDate substitutes the current time for a null date, so such an item is parceled
		// with the time of writing.
		Long when = this.getCallDate().getTime();
		dest.writeStringArray(new String[] {this.getPhoneNumber(),
			String.valueOf(when),
			String.valueOf(this.isHasPhoneNumber()),
			String.valueOf(this.callType),
			this.getCallerName(),
			this.getLocation(),
			this.getMessageText(),
			String.valueOf(stateTime)});
	}
	public static final Parcelable.Creator<CallItem> CREATOR = 
			new Parcelable.Creator<CallItem>() {
		public CallItem createFromParcel(Parcel in) {
			return new CallItem(in);
		}
		public CallItem[] newArray(int size) {
			return new CallItem[size];
		}
	};

	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@SuppressLint("NewApi")
	public String getFormattedPhoneNumber(Context context) {
		String formattedNumber = phoneNumber;
		// Null, empty and "?" give the unknown_number text. Example with US as the default region:
		// "5551234567" gives the E.164 form "+15551234567", which equals "+1" plus the input, so
		// the national formatter is used. "(555) 123-4567" gives the same E.164 form but matches
		// neither test, so the E.164 string is returned. A null E.164 result leaves the raw
		// number.
		if (phoneNumber == null || phoneNumber.equals("") || phoneNumber.equals("?"))
			formattedNumber = context.getString(R.string.unknown_number);
		else {
			if (isLolliPop) {
				String e164Number = PhoneNumberUtils.formatNumberToE164(phoneNumber, "US");
				if (e164Number != null) {
					if (e164Number.equals(phoneNumber)
							|| e164Number.equals("+1" + phoneNumber))
						formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber, e164Number, "US");
					else
						formattedNumber = e164Number;
				}
			} else {
				// Before Lollipop the one-argument formatter is used, with no region passed.
				formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber);				
			}
		}
		return formattedNumber;
	}

	public Date getCallDate() {
		// For a null date a fresh Date is returned on each call and is not stored, so repeated
		// calls on a dateless item can differ.
		if (callDate == null)
			return new Date();
		return callDate;
	}
	public void setCallDate(Date callDate) {
		this.callDate = callDate;
	}
	public String getCallerName() {
		if (callerName == null)
			return "";
		return callerName;
	}
	public void setCallerName(String callerName) {
		this.callerName = callerName;
	}
	public boolean isPhoneCallNotification() {
		return callType == CALL_TYPE_CALL || callType == CALL_TYPE_MISSED_CALL;
	}

	public boolean isVoiceMailNotification() {
		return callType == CALL_TYPE_VOICE_MAIL;
	}

	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public boolean isHasPhoneNumber() {
		// The stored flag counts only when the number is real, and "?" marks an unknown number.
		if (phoneNumber == null || phoneNumber.equals("") || phoneNumber.equals("?"))
			return false;
		return hasPhoneNumber;
	}
	public void setHasPhoneNumber(boolean hasPhoneNumber) {
		this.hasPhoneNumber = hasPhoneNumber;
	}
	public boolean isPossibleScam() { return possibleScam; }
	public String getMessageText() {
		if (messageText == null)
			return "";
		return messageText;
	}
	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
	public void setPossibleScam(boolean possibleScam) {
		this.possibleScam = possibleScam;
	}
	public int getCallType() {
		return callType;
	}
	public void setCallType(int callType) {
		this.callType = callType;
	}
	public Long getStateTime() {
		// A null state time is replaced by 0 and stored, so later calls also return 0.
		if (stateTime == null)
			stateTime = 0L;
		return stateTime;
	}
	public void setStateTime(Long stateTime) {
		this.stateTime = stateTime;
	}
}
