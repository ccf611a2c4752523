/*
 * A pop-up that lets the user pick a reason, either from a grid of loaded reasons or as typed free
 * text, and reports it to the target fragment. The pick goes straight to that fragment's
 * onActivityResult as a "reason" extra with RESULT_OK, and then the dialog dismisses.
 * onViewCreated runs setupViews, which reads the type from the arguments, styles the title and
 * button for that type, wires the clicks and asks the presenter for reasons. showBanReasons then
 * builds the grid from the list it receives. All view lookups go through findViewCached, and the
 * cache is emptied in onDestroyView.
 */
package com.evvenor.prodality.vemos.ui.dayhistory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resource.ResourceIds;
import app.base.BaseFragment;
import app.database.ActionRecord;

import com.evvenor.prodality.vemos.R;
import com.evvenor.prodality.vemos.ui.BanReasonClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class BanReasonDialog
extends BaseFragment<GuestView, IdScanPresenter>
implements GuestView {
   /**
    * getPresenter returns this one instance, so loadReasons in setupViews goes to the same
    * presenter the base class gets.
    */
   private IdScanPresenter presenter = new IdScanPresenter();
   /**
    * One listener is shared by the close icon, the custom-reason button and the save text. It is
    * built in the constructor and chooses its action by the clicked view's id.
    */
   private final View.OnClickListener clickListener;
   /**
    * Set in setupViews from the arguments. showBanReasons requires it to be non-null, so the list
    * can only be shown after setupViews has run.
    */
   private String reasonsType;
   /**
    * Holds id-to-view lookups for findViewCached. releaseViews clears it but keeps the map.
    */
   private HashMap viewCache;

   /**
    * Called from onViewCreated, so getView is already set and findViewCached can find views. It
    * throws NullPointerException if the dialog, its window, the arguments or the "ressonsType"
    * string is missing.
    */
   private final void setupViews() {
      Dialog dialog = this.getDialog();
      Objects.requireNonNull(dialog);
      // No title bar is drawn above the layout.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setCancelable(true);
      Window window = dialog.getWindow();
      Objects.requireNonNull(window);
      // A transparent window background means only the layout's own drawing is visible behind the
      // content.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      this.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
      Bundle bundle = this.getArguments();
      Objects.requireNonNull(bundle);
      this.reasonsType = bundle.getString("ressonsType");
      String type = this.reasonsType;
      Objects.requireNonNull(type);
      // The title and button colour are applied before any clicks are wired, so the dialog never
      // shows unstyled to a clickable user.
      this.applyReasonType(type);
      RecyclerView banReasonRecyclerView = (RecyclerView)this.findViewCached(ResourceIds.banReasonRecyclerView);
      FragmentActivity activity = this.getActivity();
      banReasonRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
      banReasonRecyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
      ((ImageView)this.findViewCached(ResourceIds.closeIcon)).setOnClickListener(this.clickListener);
      ((AppCompatButton)this.findViewCached(ResourceIds.customReasonButton)).setOnClickListener(this.clickListener);
      ((AppCompatTextView)this.findViewCached(ResourceIds.saveCustomReason)).setOnClickListener(this.clickListener);
      // The type read above selects which reasons to load. The grid is filled when showBanReasons
      // is called with the result.
      this.getPresenter().loadReasons(type);
   }

   public void applyReasonType(String reasonType) {
      // The comparison ignores case, so "BanReasons" also gives the red "Ban Guest?" styling. Any
      // other value, including a misspelt type, falls to the blue "Deny Entry?" styling.
      if (StringsKt.equals(reasonType, "banreasons", true)) {
         AppCompatTextView dialog_title = (AppCompatTextView)this.findViewCached(ResourceIds.dialogTitle);
         dialog_title.setText("Ban Guest?");
         AppCompatButton custom_reason_button = (AppCompatButton)this.findViewCached(ResourceIds.customReasonButton);
         custom_reason_button.setBackground(ContextCompat.getDrawable(custom_reason_button.getContext(), R.drawable.red_button_bg));
      } else {
         AppCompatTextView dialog_title = (AppCompatTextView)this.findViewCached(ResourceIds.dialogTitle);
         dialog_title.setText("Deny Entry?");
         AppCompatButton custom_reason_button = (AppCompatButton)this.findViewCached(ResourceIds.customReasonButton);
         custom_reason_button.setBackground(ContextCompat.getDrawable(custom_reason_button.getContext(), R.drawable.blue_button_bg));
      }
   }

   public void submitCustomReason(String customReason) {
      // Empty or whitespace-only input is ignored and the dialog stays open.
      if (!StringsKt.isBlank(customReason)) {
         Intent intent = new Intent();
         // The text is trimmed before sending, so "  Fighting " arrives as "Fighting".
         intent.putExtra("reason", StringsKt.trim(customReason).toString());
         Fragment fragment = this.getTargetFragment();
         // With no target fragment set, the reason is dropped, but the dialog still dismisses
         // below.
         if (fragment != null) {
            fragment.onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, intent);
         }
         this.dismissDialog();
      }
   }

   public void dismissDialog() {
      this.dismiss();
   }

   @Override
   protected IdScanPresenter getPresenter() {
      return this.presenter;
   }

   @Override
   public void onResume() {
      super.onResume();
      Dialog dialog = this.getDialog();
      Objects.requireNonNull(dialog);
      Window window = dialog.getWindow();
      Objects.requireNonNull(window);
      // y = 100 offsets the window from the top. The width fills the screen and the height wraps
      // the content. Running in onResume reapplies this each time the dialog returns to the
      // foreground.
      window.setGravity(Gravity.TOP);
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
      layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
      layoutParams.y = 100;
      window.setAttributes(layoutParams);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.setupViews();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_dialog_ban_reason_list, container);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // The cache is emptied after the view is torn down, so a recreated view never gets views
      // from the old hierarchy.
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
    * Checks the cache first and searches the root view only on a miss, then stores the result.
    * Before the view exists, or after it is gone, it returns null without caching anything. A
    * failed findViewById stores null, and the next call treats that as a miss and searches again.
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
   public void showDayHistory(ArrayList<History> dayHistory) {
      // This dialog ignores day history and uses the empty default.
      GuestView.DefaultImpls.showDayHistory(this, dayHistory);
   }

   @Override
   public void showBanReasons(final ArrayList<BanReason> reason) {
      // Each call builds a new adapter and replaces the previous one, so only the latest list is
      // shown.
      final BanReasonAdapter adapter = new BanReasonAdapter();
      adapter.setReasons(reason);
      String type = this.reasonsType;
      Objects.requireNonNull(type);
      adapter.setReasonType(type);
      RecyclerView banReasonRecyclerView = (RecyclerView)this.findViewCached(ResourceIds.banReasonRecyclerView);
      banReasonRecyclerView.setAdapter(adapter);
      adapter.setOnItemClickListener(new BanReasonClickListener(){

         @Override
         public void onReasonClick(View view, int position) {
            Intent intent = new Intent();
            // The clicked position indexes the list passed to this call, which is the same list
            // given to the adapter, so both stay in the same order.
            intent.putExtra("reason", reason.get(position).getReasonName());
            Fragment fragment = BanReasonDialog.this.getTargetFragment();
            if (fragment != null) {
               fragment.onActivityResult(BanReasonDialog.this.getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
            BanReasonDialog.this.dismissDialog();
         }
      });
   }

   @Override
   public void showGuest(ActionRecord guest) {
      GuestView.DefaultImpls.showGuest(this, guest);
   }

   /**
    * The listener looks up views only when a click happens, so it is safe to create it before any
    * view exists.
    */
   public BanReasonDialog() {
      this.clickListener = new View.OnClickListener(){

         @Override
         public final void onClick(View it) {
            int id = it.getId();
            if (id == R.id.close_icon) {
               BanReasonDialog.this.dismissDialog();
            } else if (id == R.id.custom_reason_button) {
               // Showing the input row does not submit anything. The reason is sent only when the
               // save text is tapped.
               BanReasonDialog dialog = BanReasonDialog.this;
               Button custom_reason_button = (AppCompatButton)dialog.findViewCached(ResourceIds.customReasonButton);
               // The custom-reason button is swapped for the input row.
               custom_reason_button.setVisibility(View.GONE);
               LinearLayout add_custom_reason_view = (LinearLayout)dialog.findViewCached(ResourceIds.addCustomReasonView);
               add_custom_reason_view.setVisibility(View.VISIBLE);
            } else if (id == R.id.save_custom_reason) {
               AppCompatEditText custom_edit_text = (AppCompatEditText)BanReasonDialog.this.findViewCached(ResourceIds.customEditText);
               // The field's whole contents are handed on, and submitCustomReason decides whether
               // they are blank.
               String text = String.valueOf(custom_edit_text.getText());
               BanReasonDialog.this.submitCustomReason(text);
            }
         }
      };
   }
}
