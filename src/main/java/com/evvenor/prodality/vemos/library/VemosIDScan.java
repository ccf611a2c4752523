/*
 * Application subclass that holds process-wide state: a static instance and queue database, lazily
 * built services (Firebase auth, Firestore, a VenueStore, default SharedPreferences and one shared
 * Editor), session values, and an auth-state listener that sends the user to the login or
 * venue-change screen in a fresh task. onCreate must run first, because it publishes the instance
 * that the Companion's context lookup and DatabaseProvider depend on. It then opens the venue
 * store, creates the queue database and registers the listener. A venue change runs
 * requestVenueChange, then clearSession, then signOut, and the listener reacts to the resulting
 * null user.
 */
package com.evvenor.prodality.vemos.library;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.database.VenueStore;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.evvenor.prodality.vemos.queuerequestdatabase.QueueRequestDatabase;
import com.evvenor.prodality.vemos.ui.login.LoginActivity;
import com.evvenor.prodality.vemos.ui.menu.ChangeVenueActivity;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class VemosIDScan extends Application {
    /**
     * Null until onCreate assigns it; Companion.getInstance and isSingleVenue throw while it is
     * null.
     */
    private static  VemosIDScan instance;
    /**
     * Static, so it is created once per process by ensureQueueDatabase and read through
     * getQueueDatabase.
     */
    private static  QueueRequestDatabase queueDatabase;
    public static final Companion Companion=new Companion(null);

    private int endOfNightMinute;
    private  boolean initialized;
    private int endOfNightHour;
    /**
     * Set by requestVenueChange and cleared by the listener when it launches ChangeVenueActivity,
     * so one request affects only the next redirect.
     */
    private  boolean venueSelectionPending;
    /**
     * Starts false, so the first callback with a signed-in user after launch triggers a redirect.
     */
    private  boolean redirectSent;
    private  final Lazy editorProvider;
    /**
     * Both strings start as "" and their setters reject null; clearSession resets venueId to ""
     * only for single-venue accounts.
     */
    private String venueId="";
    private String state="";
    /**
     * Null until onCreate builds it; addAuthListener and removeAuthListener throw if called before
     * then.
     */
    private  FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Each lazy provider is invoked at most once, on the first call to its getter, and the result
     * is kept for the life of the app.
     */
    private final Lazy firestoreProvider=LazyKt.lazy(FirestoreProvider.instance);
    private final Lazy databaseProvider=LazyKt.lazy(DatabaseProvider.instance);
    private final Lazy authProvider=LazyKt.lazy(AuthProvider.instance);
    private final Lazy preferencesProvider;
    public static final class Companion{
        private Companion(){}

        /**
         * Locks on the Companion and throws instead of returning null when onCreate has not yet
         * run.
         */
        public final VemosIDScan getInstance(){
           synchronized(this) {
               VemosIDScan instance = VemosIDScan.getInstance();
               if (instance == null) {
                   Intrinsics.throwUninitializedPropertyAccessException("instance");
                   throw null;
               }
               return instance;
           }
        }

        /**
         * Inherits getInstance's precondition, so any lazy provider that calls this before
         * onCreate fails.
         */
        public final Context getContext() {
            Context applicationContext=getInstance().getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext,"instance.applicationContext");
            return applicationContext;

        }

        public final QueueRequestDatabase getQueueDatabase(){
            return VemosIDScan.getQueueDatabase();
        }

        // Kotlin default-constructor marker
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker){
            this();
        }

    }
    /**
     * Precondition: onCreate has assigned authStateListener; otherwise this throws instead of
     * registering.
     */
    private final void addAuthListener() {
        FirebaseAuth firebaseAuth=getAuth();
        FirebaseAuth.AuthStateListener listener=this.authStateListener;
        if(listener!=null){
            // Removed first, so adding again never leaves a second copy registered.
            firebaseAuth.removeAuthStateListener(listener);
            firebaseAuth.addAuthStateListener(listener);
            return;
        }

            Intrinsics.throwUninitializedPropertyAccessException("mAuthListener");
            throw null;

    }

    /**
     * These static accessors take the app explicitly; the listener calls them with
     * VemosIDScan.this to read and flip the redirect state.
     */
    public static final boolean isVenueSelectionPending(final VemosIDScan app){
        return app.venueSelectionPending;
    }
    public static final VemosIDScan getInstance(){
        return instance;
    }
    public  static final boolean isRedirectSent(final VemosIDScan app){
        return app.redirectSent;
    }
    public  static final QueueRequestDatabase getQueueDatabase(){
        return queueDatabase;
    }
    public static final void setVenueSelectionPending(final VemosIDScan app,boolean venueSelectionPending){
        app.venueSelectionPending=venueSelectionPending;
    }
    public static final void setRedirectSent(final VemosIDScan app,boolean redirectSent){
        app.redirectSent=redirectSent;
    }
    public static final void attachAuthListener(final VemosIDScan app){
        app.addAuthListener();
    }


    /**
     * Creates the database only while the field is null, locking on QueueRequestDatabase's Kotlin
     * class object. It goes through Companion.getContext, so the instance must already be set.
     */
    private final QueueRequestDatabase ensureQueueDatabase() {
        if (queueDatabase == null) {
            synchronized (Reflection.getOrCreateKotlinClass(QueueRequestDatabase.class)) {
                queueDatabase = QueueRequestDatabase.Companion.create(VemosIDScan.Companion.getContext());
            }

        }

        return queueDatabase;
    }

    public final void setEndOfNightMinute(int endOfNightMinute) {
        this.endOfNightMinute = endOfNightMinute;
    }

    public final void setVenueId(String venueId) {
        Intrinsics.checkNotNullParameter(venueId, "venueId");
        this.venueId = venueId;

    }

    public final void setState(String state) {
        Intrinsics.checkNotNullParameter(state, "state");
        this.state = state;
    }

    /**
     * After this runs, a sign-out produces no redirect until addAuthListener runs again, which
     * clearSession does before signing out.
     */
    public final void removeAuthListener() {
        FirebaseAuth firebaseAuth = getAuth();

       FirebaseAuth.AuthStateListener listener=this.authStateListener;
            if ( listener != null) {
                firebaseAuth.removeAuthStateListener(listener);
                return;
            }

            Intrinsics.throwUninitializedPropertyAccessException("mAuthListener");
            throw null;

    }

    // Marks that venue selection should follow the next auth change, then signs out.
    public final void requestVenueChange() {
        this.venueSelectionPending = true;
        clearSession();
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    public VemosIDScan(){
       super();

       // Deferred, because the application context is not attached while the constructor runs; the
       // first getPreferences() call happens later, once it is.
       preferencesProvider= LazyKt.lazy(new Function0<SharedPreferences>(){

           @Override
           public final SharedPreferences invoke(){
               return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
           }
       });
       // Created once from getPreferences(), so every getEditor() caller shares one Editor, and
       // each commit also writes any edits others have queued on it.
       editorProvider=LazyKt.lazy(new Function0<SharedPreferences.Editor>(){
           @Override
           public final SharedPreferences.Editor invoke(){
               return getPreferences().edit();
           }
       });
       }

    public final int getEndOfNightHour() {
        return endOfNightHour;
    }

    public final int getEndOfNightMinute() {
        return endOfNightMinute;
    }

    public final String getVenueId() {
        return venueId;
    }

    public final String getState() {
        return state;
    }

    /**
     * The "is3" flag, stored true when the account's only venue was chosen for it.
     */
    public final boolean isSingleVenue() {
        VemosIDScan current = instance;
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
            throw null;
        }
        // Reads through the static instance, which is this same object once onCreate has run.
        return current.getPreferences().getBoolean("is3", false);
    }

    public final void clearSession(){
        // commit() writes synchronously; "is5" is removed on every session clear, while "is0" is
        // removed only for single-venue accounts.
        this.getEditor().remove("is5").commit();
        // Example: with "is3" true, venueId becomes "" and "is0" is removed; with it false,
        // venueId is kept for the next sign-in.
        if (this.isSingleVenue()) {
            this.venueId="";
            this.getEditor().remove("is0").commit();
        }
        // The screens drop the listener on their way home; sign-out must reach it again.
        this.addAuthListener();
        // Signing out fires the listener with a null user, which redirects only if redirectSent is
        // true.
        this.getAuth().signOut();
    }
    public final boolean getBooleanPref(String key,boolean defaultValue){
        Intrinsics.checkNotNullParameter(key,"key");
        return this.getPreferences().getBoolean(key,defaultValue);
    }

    public final int getIntPref(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // An absent key yields 0.
        return this.getPreferences().getInt(key,0);
    }

        public final String getStringPref(String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            String value=this.getPreferences().getString(key, "");
            // An absent key yields "", so callers never receive null.
            if(value==null)return ""; else return value;
    }

    public final void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public final void setEndOfNightHour(int endOfNightHour) {
        this.endOfNightHour = endOfNightHour;
    }

    public final  void onTimeUpdate(String time) {
    Intrinsics.checkNotNullParameter(time, "time");

    }

    public final SharedPreferences.Editor getEditor() {
        return (SharedPreferences.Editor) this.editorProvider.getValue();
    }

    public final FirebaseAuth getAuth(){
        return (FirebaseAuth)this.authProvider.getValue();
    }

    public final FirebaseFirestore getFirestore(){
        return (FirebaseFirestore)this.firestoreProvider.getValue();
    }

    public final VenueStore getDatabase(){
        return (VenueStore)this.databaseProvider.getValue();
    }

    public final SharedPreferences getPreferences(){
        return (SharedPreferences)this.preferencesProvider.getValue();
    }

    @Override
    public void onCreate() {
       // Must come first: getDatabase's DatabaseProvider and ensureQueueDatabase both reach
       // Companion.getContext, which throws while instance is null.
       this.instance=this;
        this.getDatabase().open();
        this.queueDatabase = this.ensureQueueDatabase();
       super.onCreate();
        // The callback alternates: one redirect while getCurrentUser() is non-null, then one when it
        // becomes null, tracked by redirectSent.
        this.authStateListener=new FirebaseAuth.AuthStateListener() {
            @Override
            public final void onAuthStateChanged(FirebaseAuth firebaseAuth) {
              Intrinsics.checkNotNullParameter(firebaseAuth,"firebaseAuth");
                if (firebaseAuth.getCurrentUser() != null) {
                    if (!isRedirectSent(VemosIDScan.this)) {
                        // Removes and re-adds itself, so exactly one copy stays registered even if
                        // a screen detached it.
                        attachAuthListener(VemosIDScan.this);
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // Example: requestVenueChange sets pending to true and signs out, the
                        // null-user branch sees redirectSent true and opens ChangeVenueActivity
                        // with select_venue, and pending returns to false, so later redirects go
                        // to LoginActivity.
                        if (isVenueSelectionPending(VemosIDScan.this)) {
                            intent.setClass(VemosIDScan.this.getApplicationContext(), ChangeVenueActivity.class);
                            intent.putExtra("select_venue", true);
                            Log.i("AuthStateChanged", "change venue called 1");
                            setVenueSelectionPending(VemosIDScan.this, false);
                        } else {
                            intent.setClass(VemosIDScan.this.getApplicationContext(), LoginActivity.class);
                            Log.i("AuthStateChanged", "Login called 1");
                        }

                        // NEW_TASK is required to start an activity from an Application context,
                        // and CLEAR_TASK drops the existing screens so that Back cannot return to
                        // the previous session.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        VemosIDScan.this.startActivity(intent);
                        // Set after launching, so further callbacks while still signed in do
                        // nothing until a sign-out resets it.
                        setRedirectSent(VemosIDScan.this, true);
                    }
                } else if (isRedirectSent(VemosIDScan.this)) {
                    attachAuthListener(VemosIDScan.this);
                    Log.i("AuthStateChanged", "User logout ");
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    if (isVenueSelectionPending(VemosIDScan.this)) {
                        intent.setClass(VemosIDScan.this.getApplicationContext(), ChangeVenueActivity.class);
                        intent.putExtra("select_venue", true);
                        Log.i("AuthStateChanged", "change venue called 2");
                        setVenueSelectionPending(VemosIDScan.this, false);
                    } else {
                        intent.setClass(VemosIDScan.this.getApplicationContext(), LoginActivity.class);
                        Log.i("AuthStateChanged", "Login called 2");
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    VemosIDScan.this.startActivity(intent);
                    // Reset so that the next sign-in redirects again.
                    setRedirectSent(VemosIDScan.this,false);
                }
            }
        };
        // Registered last, after the listener object exists.
        this.addAuthListener();
        }
    }
