/*
 * Shows a day's scan history as rows with time, guest name and a colored status label, and can be
 * filtered by guest name. setHistory must be given a list before the RecyclerView asks for rows,
 * because the count and binding read filteredHistory without a null check. The filter builds
 * matches from allHistory on a worker thread and swaps them into filteredHistory on the main
 * thread. insertHistory and setHistory both reset the shown list to the full one.
 */
package com.evvenor.prodality.vemos.ui.dayhistory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.ui.ItemClickListener
import java.util.Locale

class DayHistoryAdapter(): RecyclerView.Adapter<DayHistoryAdapter.DayHistoryViewHolder>(), Filterable {
    private var itemSelectedListener: ItemClickListener? = null
    private var allHistory: ArrayList<History>? = null
    private var filteredHistory: ArrayList<History>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayHistoryViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_day_history, parent, false)
        return DayHistoryViewHolder(itemView)
    }

    /**
     * The shown list is the same object as the full list, not a copy, so later changes to it
     * appear after refresh.
     */
    fun setHistory(historyList: ArrayList<History>?){
        this.allHistory = historyList
        filteredHistory = allHistory
    }

    /**
     * Call this after changing the list passed to setHistory outside this adapter.
     */
    fun refresh() = notifyDataSetChanged()

    fun setOnItemSelectedListener(onItemSelectedListener: ItemClickListener){
        this.itemSelectedListener = onItemSelectedListener
    }

    override fun onBindViewHolder(holder: DayHistoryViewHolder, position: Int) {
        holder.bind(filteredHistory!![position])
    }

    override fun getItemCount(): Int {
        return filteredHistory!!.size
    }

    override fun getFilter(): android.widget.Filter {
        return object: android.widget.Filter(){
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                // This runs on a worker thread, so the shown list is only replaced in
                // publishResults, on the main thread.
                val query = charSequence.toString()
                val filterResults = FilterResults()
                if(query.isEmpty()){
                    // This is the full list itself, so an empty query restores the shared
                    // reference.
                    filterResults.values = allHistory
                }else{
                    val itemsArray = ArrayList<History>()
                    allHistory?.let {
                        for (item in it) {
                            if (item.personName.lowercase(Locale.getDefault()).contains(
                                    query,
                                    ignoreCase = true
                                )
                            ) {
                                itemsArray.add(item)
                            }
                        }
                    }
                    filterResults.values = itemsArray
                }
                return filterResults
            }

            override fun publishResults(
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                // Values are null only when allHistory is null and the query is empty. In that
                // case the shown list is kept.
                if (filterResults.values != null){
                    filteredHistory = filterResults.values as ArrayList<History>
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Inserts into the full list and shows it whole, which discards any active filter.
     */
    fun insertHistory(item: History, index: Int){
        allHistory?.add(index, item)
        filteredHistory = allHistory!!
        notifyDataSetChanged()
    }

    inner class DayHistoryViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        fun bind(history: History){
            val timeTv = itemView.findViewById<TextView>(R.id.time_tv)
            val nameTv = itemView.findViewById<TextView>(R.id.name_tv)
            val statusTv = itemView.findViewById<TextView>(R.id.status_tv)

            timeTv.text = history.time
            nameTv.text = history.personName
            // Codes follow the status mapping in IdScanPresenter.loadDayHistory: ban 1, admit 2,
            // deny 3, unban 4, out 5.
            when(history.admitStatus){
                1 -> {
                    statusTv.text = "Banned"
                    statusTv.setBackgroundResource(R.drawable.red_button_bg)
                }
                2 -> {
                    statusTv.text = "Admitted"
                    statusTv.setBackgroundResource(R.drawable.green_button_bg)
                }
                3 -> {
                    statusTv.text = "Denied"
                    statusTv.setBackgroundResource(R.drawable.blue_button_bg)
                }
                4 -> {
                    statusTv.text = "Ended Ban"
                    statusTv.setBackgroundResource(R.drawable.dark_green_button_bg)
                }
                5 -> {
                    statusTv.text = "Out"
                    statusTv.setBackgroundResource(R.drawable.dark_green_button_bg)
                }
            }

            itemView.setOnClickListener {
                // adapterPosition is read when the click happens, so it matches the row's current
                // place in filteredHistory.
                itemSelectedListener?.onItemClick(itemView, filteredHistory!![adapterPosition], adapterPosition)
            }
        }
    }
}
