/*
 * Lists the service names supplied by the app's service provider; tapping one records it with
 * setSelectedService and opens LocatorActivity. onCreate builds that list first and then checks
 * the stored guest check-in, and a recent one reuses its last service and opens the locator at
 * once without a tap.
 */
package com.talratia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talratia.R;

import app.booking.QueueEntry;

import java.util.List;

public final class VisitType extends com.talratia.activities.LocationPermissionActivity {
	private final void bindServiceList() {
		final List services = this.getNciApp().getServiceProvider(null).getServices(null);
		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.visit_type_row, services);
		ListView listView = (ListView)this.findViewById(R.id.service_list);
		listView.setAdapter(adapter);
		// pos indexes the same list given to the adapter, so it maps straight to the tapped
		// service, whose entries are cast to String.
		listView.setOnItemClickListener((parent, view, pos, id) -> {
			this.getNciApp().setSelectedService((String)services.get(pos));
			this.startActivity(new Intent(this.getApplicationContext(), LocatorActivity.class));
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.visit_type);
		this.getBackButton().setVisibility(View.INVISIBLE);
		this.setTitle(R.string.visit_type_title);
		this.bindServiceList();
		QueueEntry lastCheckIn = this.getNciApp().getGuest();
		// 21600000 ms is 6 hours. A previous check-in with valid ids and a non-empty last
		// service that is under 6 hours old skips straight to the locator with that service
		// selected.
		long backMaxMillis = 21600000L;
		// For a check-in stored at time T in milliseconds, skipUntil is T + 21,600,000, and the
		// skip happens only while the current time is still below that.
		long skipUntil = lastCheckIn.getLastCheckInTime() + backMaxMillis;
		if (lastCheckIn.hasValidIds() && lastCheckIn.getLastService().length() > 0 && skipUntil > System.currentTimeMillis()) {
			this.getNciApp().setSelectedService(lastCheckIn.getLastService());
			this.startActivity(new Intent(this.getApplicationContext(), LocatorActivity.class));
		}

	}
}
