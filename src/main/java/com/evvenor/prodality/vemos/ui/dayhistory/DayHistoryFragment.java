/*
 * A screen listing the night's guest history, with live text search and a tap on an entry to open
 * its details. setupViews picks the data source from the demo flag. In demo mode it loads scan
 * history and the ban list; otherwise it loads the venue's day history. Both loads pass the
 * end-of-night hour and minute taken from the shared VemosIDScan instance. showDayHistory attaches
 * the list and opens GuestDetailsDialog with this fragment as its target, whose results may insert
 * an entry at the top. onDestroy removes the presenter's listener registration.
 */
package com.evvenor.prodality.vemos.ui.dayhistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resource.ResourceIds;
import app.base.BaseProgressFragment;
import app.database.ActionRecord;
import app.settings.AppSettings;

import com.google.firebase.firestore.ListenerRegistration;
import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.library.VemosIDScan;
import com.evvenor.prodality.vemos.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class DayHistoryFragment
extends BaseProgressFragment<GuestView, IdScanPresenter>
implements GuestView {
   private IdScanPresenter presenter = new IdScanPresenter();
   /**
    * One adapter lives as long as the fragment and is reused by every showDayHistory call, search
    * filter and insert, so filtering and inserts act on the same data.
    */
   private final DayHistoryAdapter adapter = new DayHistoryAdapter();
   /**
    * Read once, when the fragment is constructed. A later settings change only affects newly
    * created fragments.
    */
   private final boolean demoMode = AppSettings.DateFormatter.isDemoMode();
   private HashMap viewCache;
   private VemosIDScan scan;

   private final void setupViews() {
      // scan must be assigned before either branch reads its end of night.
      this.scan = VemosIDScan.Companion.getInstance();
      RecyclerView dayHistoryRecyclerView = (RecyclerView)this.findViewCached(ResourceIds.dayHistoryRecyclerView);
      Context context = this.getActivity();
      // The list is vertical and not reversed, so index 0 is at the top; onActivityResult relies
      // on this to insert at the top.
      dayHistoryRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
      if (this.demoMode) {
         IdScanPresenter idScanPresenter = this.getPresenter();
         int endOfNightHour = this.scan.getEndOfNightHour();
         idScanPresenter.loadScanHistory(endOfNightHour, this.scan.getEndOfNightMinute());
         idScanPresenter.loadBanList();
      } else {
         IdScanPresenter idScanPresenter = this.getPresenter();
         String venueId = this.scan.getVenueId();
         int endOfNightHour = this.scan.getEndOfNightHour();
         idScanPresenter.loadDayHistory(venueId, endOfNightHour, this.scan.getEndOfNightMinute());
      }
      AppCompatEditText editText = (AppCompatEditText)this.findViewCached(ResourceIds.searchEditText);
      editText.addTextChangedListener(new TextWatcher(){

         @Override
         public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable editable) {
            // Each edit reruns the adapter's filter with the field's full text. An emptied field
            // passes "".
            DayHistoryFragment.this.adapter.getFilter().filter(editable.toString());
         }
      });
   }

   @Override
   public void showDayHistory(ArrayList<History> dayHistory) {
      this.adapter.setHistory(dayHistory);
      // The history is set and refreshed before the adapter is attached to the RecyclerView.
      this.adapter.refresh();
      RecyclerView recyclerView = (RecyclerView)this.findViewCached(ResourceIds.dayHistoryRecyclerView);
      recyclerView.setAdapter(this.adapter);
      this.adapter.setOnItemSelectedListener(new ItemClickListener(){

         @Override
         public void onItemClick(View view, Object item, int position) {
            GuestDetailsDialog dialog = new GuestDetailsDialog();
            Bundle args = new Bundle();
            args.putParcelable("item_history", (History)item);
            dialog.setArguments(args);
            // Request code 0 matches the check in onActivityResult, which is how the dialog's
            // result reaches this fragment.
            dialog.setTargetFragment(DayHistoryFragment.this, 0);
            FragmentActivity activity = DayHistoryFragment.this.getActivity();
            Objects.requireNonNull(activity);
            // The dialog is shown through the activity's fragment manager and throws if the
            // fragment is detached.
            dialog.show(activity.getSupportFragmentManager(), "");
         }
      });
   }

   @Override
   protected IdScanPresenter getPresenter() {
      return this.presenter;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.setupViews();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_day_history, container, false);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only a result for request code 0 that carries a demo_history_item is inserted, at the
      // top of the list.
      if (resultCode == Activity.RESULT_OK && requestCode == 0) {
         History history = null;
         if (data != null) {
            history = data.getParcelableExtra("demo_history_item");
         }
         if (history != null) {
            // Position 0 puts the returned entry above all existing rows.
            this.adapter.insertHistory(history, 0);
         }
      }
   }

   @Override
   public void onDestroy() {
      // The listener is removed in onDestroy rather than onDestroyView, so it keeps delivering
      // updates while only the view is recreated. If no registration exists, nothing is removed.
      super.onDestroy();
      IdScanPresenter idScanPresenter = this.getPresenter();
      ListenerRegistration listener = idScanPresenter.getListenerRegistration();
      if (listener != null) {
         listener.remove();
      }
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.releaseViews();
   }

   @Override
   public void releaseViews() {
      HashMap hashMap = this.viewCache;
      if (hashMap != null) {
         hashMap.clear();
      }
   }

   /**
    * Same lookup as in BanReasonDialog: the cache comes first, nothing is cached before the view
    * exists, and a null result is searched for again on the next call.
    */
   public View findViewCached(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap<>();
      }
      View view = (View)this.viewCache.get(id);
      if (view == null) {
         View rootView = this.getView();
         if (rootView == null) {
            return null;
         }
         view = rootView.findViewById(id);
         this.viewCache.put(id, view);
      }
      return view;
   }

   @Override
   public void showBanReasons(ArrayList<BanReason> reason) {
      // This screen ignores ban reasons and uses the empty default.
      GuestView.DefaultImpls.showBanReasons(this, reason);
   }

   @Override
   public void showGuest(ActionRecord guest) {
      GuestView.DefaultImpls.showGuest(this, guest);
   }

}
