/*
 * Parcelable snapshot of a phone state change: state, number, name and a timestamp in epoch
 * milliseconds. writeToParcel and the Parcel constructor share a four-slot string array in a fixed
 * order. previousState and previousStateChangeDate are kept only in memory and come back null from
 * a Parcel.
 */
package com.zaltara.callalert;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CallState implements Parcelable {
	
	private String previousState;
	private Date previousStateChangeDate;
	private String state;
	private String number;
	private String name;
	private Long when;
	
	public CallState(String state, String number) {
		this.setState(state);
		this.setNumber(number);
		this.setWhen(System.currentTimeMillis());
	}
	
	public CallState(Parcel in){
		// The slot order must match writeToParcel. A null name is written as "", so it is read
		// back as empty rather than null.
		String[] data = new String[4];
		 
		in.readStringArray(data);
		this.state = data[0];
		this.number = data[1];
		this.name = data[2];
		this.when = Long.valueOf(data[3]); 
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeStringArray(new String[] {this.state,
				this.number,
				this.getName(),
				String.valueOf(this.getWhen())});
	}
	public static final Parcelable.Creator<CallState> CREATOR = 
			new Parcelable.Creator<CallState>() {
		public CallState createFromParcel(Parcel in) {
			return new CallState(in);
		}
		public CallState[] newArray(int size) {
			return new CallState[size];
		}
	};

	public String getPreviousState() {
		return previousState;
	}

	public void setPreviousState(String previousState) {
		this.previousState = previousState;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getNumber() {
		if (number == null)
			return "";
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Date getPreviousStateChangeDate() {
		return previousStateChangeDate;
	}

	public void setPreviousStateChangeDate(Date previousStateChangeDate) {
		this.previousStateChangeDate = previousStateChangeDate;
	}

	public String getName() {
		if (name == null) {
			return "";
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getWhen() {
		// Without a stored time the current time is returned but not kept, so each call can give a
		// different value.
		if (when == null)
			return System.currentTimeMillis();
		return when;
	}

	public void setWhen(Long when) {
		this.when = when;
	}
	
	
}
