/*
 * Sends an action request through Firestore queue collections and reports the reply, or saves the
 * request locally when no network is connected. execute() asks the subclass for a body and then
 * takes one of two paths. With a network, RequestSender writes the body to "queueRequests" along
 * with the id of a new "queueResponses" document, waits for that document to exist and turns it
 * into an ApiResponse. Without one, storeRequest serialises the body to JSON and writes a
 * QueueRequest row. handleResult sets hasError, success and invalid from the status text, and
 * finish shows dialogs, dismisses progress and calls the subclass's onComplete. Dialogs appear
 * only when progress was requested at construction.
 */
package app.guest.request

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.library.VemosIDScan
import com.evvenor.prodality.vemos.queuerequestdatabase.QueueRequest
import com.evvenor.prodality.vemos.queuerequestdatabase.QueueRequestDatabase
import com.evvenor.prodality.vemos.queuerequestdatabase.QueueRequestWriteTask
import com.evvenor.prodality.vemos.ui.login.LoginActivity
import app.settings.AppSettings
import java.util.concurrent.CancellationException

/**
 * Subclasses pass a string resource id for the action name, where 0 leaves action empty, and say
 * whether a progress dialog should be shown. The context must be an Activity, because the response
 * listener is attached to it.
 */
abstract class ApiRequest protected constructor(
    protected var context: Context,
    urlResource: Int,
    progressRequested: Boolean
) {

    /**
     * A new sender is created for each execute call that finds a connection.
     */
    private var sender: RequestSender? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * Set only in handleResult, so reading it before a reply has arrived throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var response: ApiResponse
    protected var failureMessage: String? = null
    protected var loadingMessage: String = ""
    var action: String = ""
    protected var progressEnabled = false
        private set
    /**
     * Stays true unless progress was requested, and while it is true the failure, error and login
     * dialogs are not shown.
     */
    private var silent = true
    /**
     * Checked in finish only when success is false.
     */
    protected var loginRequired = false

    var hasError = false
        protected set
    var invalid = false
        protected set
    var success = false
        protected set
    /**
     * Set by cancel(). When the device is offline, a cancelled request is neither sent nor stored.
     * When sending, it makes the ids from setVenueAndUser replace the signed-in ids.
     */
    var cancelled = false
    var userId = ""
        private set
    var venueId = ""
        private set

    /**
     * Only decides whether venue and user ids go into the action map that is sent; hasConnection
     * is still called either way.
     */
    var checkConnection: Boolean = true

    private val queueDatabase: QueueRequestDatabase

    init {
        if (urlResource != 0) {
            action = context.getString(urlResource)
        }
        VemosIDScan.getInstance().firestore
        // The !! throws if no queue database exists, so construction fails before any request is
        // built.
        queueDatabase = VemosIDScan.getQueueDatabase()!!
        if (progressRequested) {
            this.progressEnabled = true
            this.silent = false
        }
        this.loadingMessage = context.getString(R.string.loading)
    }

    /**
     * These ids are sent only after cancel(); storeRequest records the signed-in user instead.
     */
    open fun setVenueAndUser(venueID: String, user: String) {
        venueId = venueID
        userId = user
    }

    /**
     * If there is no connection and the request is cancelled, nothing is sent or stored and
     * onComplete never runs. The offline path requires a non-null body.
     */
    fun execute() {
        val requestBody = buildRequestBody()
        if (hasConnection()) {
            sender = RequestSender()
            sender!!.send(requestBody)
        } else if (!cancelled) {
            storeRequest(requestBody!!)
        }
    }

    abstract fun buildRequestBody(): Any?

    protected fun hasConnection(logMessage: Boolean = true): Boolean {
        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val netInfo = cm?.allNetworkInfo

        netInfo?.forEach {
            if (it.state == NetworkInfo.State.CONNECTED) {
                return true
            }
        }

        return false
    }


    /**
     * Saves queued request in the database.
     */
    private fun storeRequest(data: Any) {

        // These locals shadow the properties, so a queued row gets the signed-in ids, or empty
        // strings when no user is signed in.
        var venueId = ""
        var userId = ""
        if (VemosIDScan.getInstance().auth.currentUser != null) {
            venueId = VemosIDScan.getInstance().venueId
            userId = VemosIDScan.getInstance().auth.currentUser!!.uid
        }

        // The body is serialised as a String-keyed map through MapTypeToken.
        val json = Gson().toJson(data, MapTypeToken().type)
        val queueRequest =
            QueueRequest(0, AppSettings.DateFormatter.format(action), action, json, venueId, userId)
        QueueRequestWriteTask(queueRequest, queueDatabase, 1).execute()
    }

    private inner class RequestSender {

        fun send(data: Any?) {
            showProgressDialog()
            val firestore = VemosIDScan.getInstance().firestore
            val requests = firestore.collection("queueRequests")
            val responses = firestore.collection("queueResponses")

            // First, get a new document reference in the response collection.
            val responseDoc = responses.document()
            // The id is generated on the client, so the request can name where its reply will
            // appear before that document exists.
            val responseId = responseDoc.id

            val request = HashMap<String, Any>()
            request["_state"] = "api-v2"
            // Throws NullPointerException if the subclass built a null body.
            request["data"] = data!!
            request["response"] = responseId
            val action = HashMap<String, Any>()
            action["action"] = this@ApiRequest.action

            // A signed-in user supplies venue and user from the app singleton, and after cancel()
            // the setVenueAndUser values overwrite them. When checkConnection is false, only the
            // action name is sent.
            if (checkConnection) {
                if (VemosIDScan.getInstance().auth.currentUser != null) {
                    action["venue"] = VemosIDScan.getInstance().venueId
                    action["user"] = VemosIDScan.getInstance().auth.currentUser!!.uid
                }

                if (cancelled) {
                    action["venue"] = venueId
                    action["user"] = userId
                }
            }

            request["request"] = action

            // Then add the request to the queue.
            val deferred = requests.add(request)

            deferred.addOnCompleteListener(object : OnCompleteListener<DocumentReference> {
                override fun onComplete(task: Task<DocumentReference>) {
                    if (task.isSuccessful) {
                        val exception = task.exception

                        if (exception != null) {
                            handleResult(task.exception, null)
                        }

                        Log.e(
                            "QueueRequest response",
                            "request status " + task.isSuccessful
                        )

                        // This fires on every change to the response document. Only an existing
                        // snapshot counts as a reply, so events before the server writes it are
                        // ignored; the first reply removes the listener.
                        var registration: ListenerRegistration? = null
                        val listener = object : EventListener<DocumentSnapshot> {
                            override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
                                if (error != null) {
                                    Log.e(
                                        "API listener response",
                                        "Error while getting API response.",
                                        error
                                    )

                                    // The listener stays registered after an error, so a later
                                    // existing snapshot can call handleResult, and onComplete, a
                                    // second time.
                                    handleResult(error, null)
                                }

                                if (snapshot != null && snapshot.exists()) {
                                    // registration is null until addSnapshotListener returns,
                                    // hence the safe call.
                                    registration?.remove()
                                    handleResult(null, snapshot)
                                }
                            }
                        }
                        val responseDocRef = responses.document(responseId)
                        // Scoping the listener to the Activity detaches it when that Activity
                        // stops, and a context that is not an Activity makes this cast throw.
                        registration = responseDocRef.addSnapshotListener(context as Activity, listener)
                    } else {
                        Log.e(
                            "Firestore request",
                            "Error while writing API request. " + task.exception?.getLocalizedMessage()
                        )

                        // A failed write ends the request with status "server", the same as having
                        // no reply.
                        handleResult(task.exception, null)
                    }
                }
            }
            )
        }

        /**
         * With no snapshot, ApiResponse(null) gives status "server", which contains none of the
         * three words, so every flag stays false and only the login dialog can follow. A
         * CancellationException returns before the flags are set and before finish, so onComplete
         * is not called.
         */
        fun handleResult(exception: Exception?, documentSnapshot: DocumentSnapshot?) {
            if (documentSnapshot != null) {
                this@ApiRequest.response = ApiResponse(documentSnapshot)
            }
            else {
                Log.e("VemosIDScan", exception!!.toString())
                this@ApiRequest.response = ApiResponse(null)

                if (exception is CancellationException) {
                    return
                }
            }
            // These are substring checks, and the !! throws if the document had no status. For
            // example, a status of "invalid_error" sets both invalid and hasError.
            this@ApiRequest.hasError = this@ApiRequest.response.status!!.contains("error")
            this@ApiRequest.success = this@ApiRequest.response.status!!.contains("success")
            this@ApiRequest.invalid = this@ApiRequest.response.status!!.contains("invalid")

            this@ApiRequest.failureMessage = this@ApiRequest.response.message

            finish()
        }

        /**
         * Up to three dialogs can open, in the order invalid, error, login, and only when success
         * is false. onComplete always runs last.
         */
        fun finish() {
            if (!success) {
                if (invalid) showFailureError()
                if (hasError) showResponseError()
                if (loginRequired) showLoginRequired()
            }
            if (progressEnabled) {
                progressDialog?.dismiss()
            }
            onComplete()
        }


        /**
         * The dialog cannot be cancelled, so it stays up until finish dismisses it.
         */
        fun showProgressDialog() {
            if (progressEnabled == true) {
                progressDialog = ProgressDialog(context)
                progressDialog!!.setMessage(loadingMessage)
                progressDialog!!.setIndeterminate(false)
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
            }
        }
    }

    protected fun showResponseError() {
        if (!silent) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(response.message)
                .setTitle(R.string.error)
                .setPositiveButton(android.R.string.ok, null)

            // Create the AlertDialog object and show it
            builder.setIcon(R.drawable.ic_warning)
            builder.create().show()
        }
    }

    /**
     * Shows failureMessage, which handleResult copies from the response message; a subclass may
     * replace it first.
     */
    protected fun showFailureError() {
        if (!silent) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(this.failureMessage)
                .setTitle(R.string.failure)
                .setPositiveButton(android.R.string.ok, null)

            // Create the AlertDialog object and show it
            builder.setIcon(R.drawable.ic_warning)
            builder.create().show()
        }
    }

    protected fun showLoginRequired() {
        if (!silent) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.login_required)
                .setTitle(R.string.session_timeout)
                .setPositiveButton(android.R.string.ok, object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val intent = Intent(context, LoginActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK empties the current task, so Back
                        // cannot return to the screen where the session timed out.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                        context!!.startActivity(intent)
                    }
                })

            // Create the AlertDialog object and show it
            builder.setIcon(R.drawable.ic_warning)
            builder.create().show()
        }
    }

    /**
     * Only sets the flag, so a send already in flight still delivers its result and calls
     * onComplete.
     */
    open fun cancel() {
        cancelled = true
    }

    /**
     * Runs after the flags and dialogs are handled. It is not reached for stored offline requests
     * or a CancellationException.
     */
    protected abstract fun onComplete()
}
