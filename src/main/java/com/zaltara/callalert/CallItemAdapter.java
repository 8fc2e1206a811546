/*
 * Adapter that renders CallItems as missed_calls_list_item rows for a list view. Each row's label
 * comes from the caller name and formatted number, or from the call type when no number is known,
 * and voicemail entries replace it with their own text. Rows are coloured by type and set in bold
 * when newer than the missed-call or voicemail seen date. Both dates are read once from
 * preferences when the adapter is built.
 */
package com.zaltara.callalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class CallItemAdapter extends BaseAdapter {

	private Context mContext;
	private List<CallItem> mCallItems;
	private Date missedCallHighWaterMark;
	private Date voicemailHighWaterMark;

	public CallItemAdapter(Context context, List<CallItem> callItems) {
		mContext = context;
		mCallItems = callItems;

		SharedPreferences prefs = context.getSharedPreferences(CallAlertData.PREFS, Context.MODE_PRIVATE);
		// The seen dates are read only once, here, so later changes show only in a new adapter. A
		// missing key gives 0, the epoch, so every item counts as new and is bold.
		Long d = prefs.getLong(CallAlertData.PREFS_MISSED_CALLS_SEEN_DATE, 0);
		Long w = prefs.getLong(CallAlertData.PREFS_VOICEMAILS_SEEN_DATE, 0);

		missedCallHighWaterMark = new Date();
		missedCallHighWaterMark.setTime(d);
		voicemailHighWaterMark = new Date();
		voicemailHighWaterMark.setTime(w);
	}

	/**
	 * Only swaps the list. The view refreshes after notifyDataSetChanged is called.
	 */
	public void setCallItems(List<CallItem> callItems) {
		mCallItems = callItems;
	}

	@Override
	public int getCount() {
		if (mCallItems != null)
			return mCallItems.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		if (mCallItems != null)
			return mCallItems.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows keep their earlier colour and typeface. That is why the steps below reset
		// the background and set the typeface on both branches.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.missed_calls_list_item, parent, false);
		}
		
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);

		CallItem callItem = (CallItem) getItem(position);		
		// A null list yields a null item. The row is then returned as inflated or recycled,
		// without its text being set.
		if (callItem == null)
			return view;
		TextView numberTextView = (TextView) view.findViewById(R.id.number);

		numberTextView.setBackgroundColor(view.getDrawingCacheBackgroundColor());

		TextView dateTextView = (TextView) view.findViewById(R.id.callDate);
		
		// Example: a caller name with the number "5551234567" gives the name, " - ", then the
		// formatted number. Without a real number, call and missed-call types show a fixed label,
		// and other types keep what getFormattedPhoneNumber returned.
		String name = callItem.getFormattedPhoneNumber(mContext);
		if (callItem.isHasPhoneNumber()) {
			String callerName = callItem.getCallerName();
			if (!(callerName.equals("")) && !(callerName.equals("?"))) {
				name = callerName + " - " + name;
			}
		} else {
			// get rid of extraneous information when we have no phone #, or if the 
			// phone # is "?" (unknown).
			if (callItem.getCallType() == CallItem.CALL_TYPE_CALL)
				name = mContext.getString(R.string.phone_call);
			else if (callItem.getCallType() == CallItem.CALL_TYPE_MISSED_CALL)
				name = mContext.getString(R.string.missed_call);
		}

		// Voicemail replaces any label built above, using voice_mail2 with the message text when
		// there is any.
		if (callItem.isVoiceMailNotification()) {
			name = mContext.getString(R.string.voice_mail);
			String messageText = callItem.getMessageText();
			if (messageText != null && !messageText.equals(""))
				name = mContext.getString(R.string.voice_mail2, messageText);
			numberTextView.setBackgroundColor(mContext.getResources().getColor(R.color.color_orange));
		}
				
		String numberText = mContext.getString(R.string.missed_call_item_number, name);
		String dateText = mContext.getString(R.string.missed_call_item_date,
				df.format(callItem.getCallDate()));
		String locationText = mContext.getString(R.string.missed_call_item_location,
				callItem.getLocation());
		
		numberTextView.setText(numberText);
		
		// Types are exclusive, so this yellow and the orange above never apply to the same row.
		if (callItem.getCallType() == CallItem.CALL_TYPE_MISSED_CALL)
			numberTextView.setBackgroundColor(mContext.getResources().getColor(R.color.color_yellow));
		
		dateTextView.setText(dateText);

		// As built here locationText is never empty, so the location line is added only when the
		// item has a location.
		if (callItem.getLocation() != null &&
				(locationText != null) && !locationText.equals(""))
			dateTextView.setText(dateText + "\n" + locationText);

		// Each type is compared with its own seen date. A call dated exactly at the mark is not
		// after it, so it stays normal.
		if (
			(!callItem.isVoiceMailNotification() && callItem.getCallDate().after(missedCallHighWaterMark)) ||
			(callItem.isVoiceMailNotification() && callItem.getCallDate().after(voicemailHighWaterMark))	) {
			numberTextView.setTypeface(null, Typeface.BOLD);
			dateTextView.setTypeface(null, Typeface.BOLD);
		} else {
			numberTextView.setTypeface(null, Typeface.NORMAL);
			dateTextView.setTypeface(null, Typeface.NORMAL);
		}

		return view;
	}

}
