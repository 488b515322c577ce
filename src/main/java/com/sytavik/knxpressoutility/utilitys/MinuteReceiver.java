/*
 * Turns the system's once-a-minute ACTION_TIME_TICK broadcasts into minute, hour, day, week and
 * month ticks for three lists of meter objects. It keeps its own minute counter and reads the
 * clock only on the first tick and at each hour rollover. At that rollover it derives the day,
 * Monday and first-of-month flags from the clock. Each tick calls minute() on every entry, then
 * stunde, tag, woche and monat as flagged, in that order.
 */
package com.sytavik.knxpressoutility.utilitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;

public class MinuteReceiver extends BroadcastReceiver
{
	/**
	 * -1 means no tick has been seen yet; after that it holds 0 to 59, the minute of the latest
	 * tick.
	 */
	private int 	minute=-1;
	private final List<Utility_Zaehler_DPT9>  l_utility_Zaehler_DPT9;
	private final List<Utility_Zaehler_DPT12> l_utility_Zaehler_DPT12;
	private final List<Utility_Zaehler_DPT14> l_utility_Zaehler_DPT14;

	public MinuteReceiver(List<Utility_Zaehler_DPT9> l_utility_Zaehler_DPT9,List<Utility_Zaehler_DPT12> l_utility_Zaehler_DPT12,List<Utility_Zaehler_DPT14> l_utility_Zaehler_DPT14 )
	{
		super();
		this.l_utility_Zaehler_DPT9=l_utility_Zaehler_DPT9;
		this.l_utility_Zaehler_DPT12=l_utility_Zaehler_DPT12;
		this.l_utility_Zaehler_DPT14=l_utility_Zaehler_DPT14;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_TIME_TICK.equals(intent.getAction()))
		{
			boolean geaendert_stunde=false;
			boolean geaendert_tag=false;
			boolean geaendert_woche=false;
			boolean geaendert_monat=false;
			// Only the first tick reads the clock; the tick comes at the change of minute, so the
			// minute read is already the new one.
			if(minute == -1)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					minute=LocalDateTime.now().getMinute();
				else
					minute=Calendar.getInstance().get(Calendar.MINUTE);
			}
			// Minute wird pro TIME_TICK hochgezählt und nicht jedes Mal neu gelesen
			else
				minute+=1;
			// Example: the first tick reads 23:58 and stores 58, and the next tick gives 59. The
			// tick after that makes 60, which resets to 0 and sets the hour flag. The clock now
			// reads hour 0, so the day flag is set too. If the date is then the 1st or a Monday,
			// the month or week flag follows.
			if(minute >=60)
			{
				minute=0;
				geaendert_stunde=true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					geaendert_tag = LocalDateTime.now().getHour()== 0;
				else
					geaendert_tag = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0;

				if (geaendert_tag)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						geaendert_monat =  LocalDateTime.now().getDayOfMonth() == 1;
						geaendert_woche = LocalDateTime.now().getDayOfWeek() == DayOfWeek.MONDAY;
					}
					else
					{
						Calendar calendar = Calendar.getInstance();
						geaendert_monat = calendar.get(Calendar.DAY_OF_MONTH) == 1;
						geaendert_woche = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
					}
				}
			}
			// The lists are held by the references passed in, so entries the owner adds later are
			// included. A null list is skipped.
			if (l_utility_Zaehler_DPT9!=null)
				for (Utility_Zaehler_DPT9 uz : l_utility_Zaehler_DPT9)
				{
					uz.minute();
					if (geaendert_stunde) uz.stunde();
					if (geaendert_tag) uz.tag();
					if (geaendert_woche) uz.woche();
					if (geaendert_monat) uz.monat();
				}
			if (l_utility_Zaehler_DPT12!=null)
				for (Utility_Zaehler_DPT12 uz : l_utility_Zaehler_DPT12)
				{
					uz.minute();
					if (geaendert_stunde) uz.stunde();
					if (geaendert_tag) uz.tag();
					if (geaendert_woche) uz.woche();
					if (geaendert_monat) uz.monat();
				}
			if (l_utility_Zaehler_DPT14 != null)
				for (Utility_Zaehler_DPT14 uz : l_utility_Zaehler_DPT14)
				{
					uz.minute();
					if (geaendert_stunde) uz.stunde();
					if (geaendert_tag) uz.tag();
					if (geaendert_woche) uz.woche();
					if (geaendert_monat) uz.monat();
				}
		}
	}
}
