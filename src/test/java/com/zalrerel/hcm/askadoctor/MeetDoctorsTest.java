/*
 * Checks the doctor list screen reached from the payment screen. openFromPaymentScreen builds the
 * payment screen from a question Bundle and taps its doctor card, and listed reads the names the
 * list's adapter holds at that moment. The first test moves the speciality spinner and checks the
 * filter and the row binding after each move. The second taps the only dermatologist and checks
 * the profile screen's fields.
 */
package com.zalrerel.hcm.askadoctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.activity.MeetDoctorDetailActivity;
import com.zalrerel.hcm.askadoctor.activity.MeetDoctorsActivity;
import com.zalrerel.hcm.askadoctor.activity.PaymentChoiceActivity;
import com.zalrerel.hcm.askadoctor.data.ChangeListObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MeetDoctorsTest extends AppTestBase {

	/** The registered app with the stand-in's doctors stored, then the doctors screen opened from the
	 * payment screen's doctor card for a question of the given speciality. */
	private MeetDoctorsActivity openFromPaymentScreen(int category) throws Exception {
		HomeScreenActivity home = startApp();
		// The payment screen is opened only once the home screen shows its doctor card, so the
		// doctors it lists are already stored.
		waitFor("the doctor card", () -> home.findViewById(R.id.meet_doctor_layout).getVisibility() == View.VISIBLE);
		Bundle question = new Bundle();
		question.putString("Title", "Palpitations");
		question.putString("Question", "My heart races at night.");
		// The category picks the speciality the list starts on: 3 opens on Cardiology with two
		// doctors, 4 on a single dermatologist.
		question.putInt("Category", category);
		Intent intent = new Intent(context(), PaymentChoiceActivity.class).putExtra("bundle_key_payment_choice", question);
		PaymentChoiceActivity payment = Robolectric.buildActivity(PaymentChoiceActivity.class, intent).setup().get();
		payment.findViewById(R.id.doctor_card_layout).performClick();
		return openStarted(payment, MeetDoctorsActivity.class);
	}

	/**
	 * Returns names in adapter order, and an empty list when the adapter has no rows; the tests
	 * compare whole lists, so order matters.
	 */
	private static List<String> listed(MeetDoctorsActivity screen) {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.doctor_listview)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((ChangeListObject) adapter.getItem(i)).entryName);
		return names;
	}

	@Test
	public void aSpecialityListsOnlyItsDoctorsAndAllListsEvery() throws Exception {
		MeetDoctorsActivity screen = openFromPaymentScreen(3);
		Spinner spinner = screen.findViewById(R.id.category_spinner);
		// The list fills after the screen opens, so the count is waited for before the names are
		// compared.
		waitFor("the cardiologists", () -> listed(screen).size() == 2);
		assertEquals(Arrays.asList("Dr. Amelia Chen", "Dr. Rafael Moreno"), listed(screen));
		assertEquals("Cardiology", spinner.getSelectedItem());

		// Position 0 is All, which lists all nine doctors across every speciality.
		spinner.setSelection(0);
		waitFor("every doctor", () -> listed(screen).size() == 9);
		assertEquals("All", spinner.getSelectedItem());
		// A recycled row bound to a doctor with no photo shows the default picture, not the last one.
		ListView list = screen.findViewById(R.id.doctor_listview);
		// A first getView with no recycled row inflates a row bound to doctor 0, photo included;
		// that row is then passed back as convertView for doctor 1.
		View row = list.getAdapter().getView(0, null, list);
		((ChangeListObject) list.getAdapter().getItem(1)).entryPhoto = null;
		// The test relies on getItem returning the same object the adapter binds, so the cleared
		// photo is what this getView sees.
		ImageView photo = list.getAdapter().getView(1, row, list).findViewById(R.id.doctor_photo_imageview);
		assertEquals(R.drawable.doctor_medium, shadowOf(photo.getDrawable()).getCreatedFromResId());

		spinner.setSelection(spinner.getCount() - 1);
		waitFor("the last speciality's doctors", () -> listed(screen).size() == 1);
		assertEquals(Arrays.asList("Dr. Thomas Whitfield"), listed(screen));
	}

	@Test
	public void tappingADoctorOpensTheProfile() throws Exception {
		MeetDoctorsActivity screen = openFromPaymentScreen(4);
		ListView list = screen.findViewById(R.id.doctor_listview);
		waitFor("the dermatologist", () -> listed(screen).size() == 1);
		// The click passes no row view, position 0 and id 0, so the screen must open the profile
		// from the position alone.
		list.performItemClick(null, 0, 0);
		MeetDoctorDetailActivity detail = openStarted(screen, MeetDoctorDetailActivity.class);
		assertEquals("Dr. Ingrid Solberg", text(detail, R.id.doctor_name_info));
		assertEquals("Nordic Skin Centre", text(detail, R.id.affiliations_body_textview));
		assertEquals("MD, University of Oslo", text(detail, R.id.academic_body_textview));
		assertEquals("Eczema, acne, psoriasis", text(detail, R.id.expertise_body_textview));
		assertEquals("Nordic Skin Centre", text(detail, R.id.clinic_body_textview));
	}
}
