package app.lanvetix.onscreenlog

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

class LogAdapter : RecyclerView.Adapter<LogAdapter.LineViewHolder>() {
    private val lines = mutableListOf<String>()

    fun addLine(line: String) {
        lines.add(line)
        // Notifying the list shows a line added while the overlay is open at once.
        notifyItemInserted(lines.size - 1)
    }

    override fun getItemCount() = lines.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        // A light grey stays readable on the overlay's dark grey background.
        LineViewHolder(TextView(parent.context).apply { setTextColor(Color.LTGRAY) })

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
        holder.textView.text = lines[position]
    }

    class LineViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
