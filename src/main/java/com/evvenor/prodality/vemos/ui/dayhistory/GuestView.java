/*
 * Callbacks a presenter can use to hand a view a guest record, a day's history list or a list of
 * ban reasons. Implementers delegate to DefaultImpls for the callbacks they ignore.
 */
package com.evvenor.prodality.vemos.ui.dayhistory;

import app.base.MvpView;
import app.database.ActionRecord;

import java.util.ArrayList;

public interface GuestView
extends MvpView {
   public void showGuest(ActionRecord guest);

   public void showDayHistory(ArrayList<History> dayHistory);

   public void showBanReasons(ArrayList<BanReason> reason);

   // Default implementations: each callback is optional and does nothing unless overridden.
   final class DefaultImpls {
      public static void showDayHistory(GuestView view, ArrayList<History> dayHistory) {
      }

      public static void showGuest(GuestView view, ActionRecord guest) {
      }

      public static void showBanReasons(GuestView view, ArrayList<BanReason> reason) {
      }
   }
}
