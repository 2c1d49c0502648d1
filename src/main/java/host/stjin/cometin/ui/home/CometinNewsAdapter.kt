/*
 * Shows a list of RSS articles as cards, each with a title, a description rendered from HTML and a
 * publish time written relative to now. Taps on a card's read button go to a ClickListener along
 * with the item's adapter position. setOnArticleReadButtonClickListener must be called before the
 * first tap, because the listener field is lateinit. The isThereOnly1Item flag decides whether
 * each card gets horizontal margins.
 */
package host.stjin.cometin.ui.home

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.prof.rssparser.Article

import host.stjin.cometin.R
import host.stjin.cometin.utils.log.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.ocpsoft.prettytime.PrettyTime

/**
 * articleList is read by index in every bind, so its size must match getItemCount for the
 * positions RecyclerView asks for.
 */
class CometinNewsAdapter(private val context: Context, private val articleList: List<Article>, private val isThereOnly1Item: Boolean) : RecyclerView.Adapter<CometinNewsAdapter.ViewHolder>() {
    /**
     * A single PrettyTime instance serves every bind, and each label is measured against the
     * moment that row was bound.
     */
    private var prettyTime: PrettyTime = PrettyTime()
    /**
     * Reading this field before setOnArticleReadButtonClickListener has run throws
     * UninitializedPropertyAccessException, so a tap that comes too early crashes.
     */
    lateinit var articleReadButtonClickListener: ClickListener


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.home_news_recyclerview_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tv_home_news_status_name.text = articleList[position].title
        val dateString = articleList[position].pubDate

        // Differences in newer api
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 on, the overload with flags is used so that lists, paragraphs, headings,
            // divs and blockquotes are separated by line breaks; older versions fall back to the
            // one-argument form.
            holder.tv_home_news_status_subtext.text = Html.fromHtml(articleList[position].description, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST or Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH or Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM or Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV or Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE or Html.FROM_HTML_MODE_LEGACY)
        } else {
            holder.tv_home_news_status_subtext.text = Html.fromHtml(articleList[position].description)
        }

        // The day and month names are parsed in English, matching the feed dates on any device
        // locale. A null or unparsable pubDate lands in the catch and the raw
        // value is shown.
        try {
            // If the dateString is parsable to a date, the date will be shown as 3 days ago etc
            val date: Date = SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(dateString)
            // PrettyTime turns the parsed instant into a relative phrase, such as "3 days ago".
            holder.tv_home_news_status_date.text = prettyTime.format(date)
        } catch (e: Exception) {
            // If it isnt, just show the raw date string
            Log.out(
                context,
                "CometinNewsAdapter;onBindViewHolder",
                "host.stjin.cometin",
                "Could not format string $dateString"
            )
            holder.tv_home_news_status_date.text = dateString
        }

        // With more than one item, every bound card gets a fresh LinearLayout.LayoutParams; with a
        // single item, the params from the inflated layout are left as they are.
        if (!isThereOnly1Item) {
            // Get the layout params that will be used to define width and height
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            // Set the card's horizontal margin
            params.setMargins(4, 0, 4, 0)
            // setMargins takes raw pixels, so the 4 above is four pixels and does not scale with
            // screen density.
            holder.list_home_news_status_card.layoutParams = params
        }
    }

    override fun getItemCount(): Int {
        return articleList.size
    }

    fun setOnArticleReadButtonClickListener(aClickListener: ClickListener) {
        articleReadButtonClickListener = aClickListener
    }


    interface ClickListener {
        fun onClick(pos: Int, aView: View)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val list_home_news_status_card: MaterialCardView = view.findViewById(R.id.list_home_news_status_card)
        private val tv_home_news_read_button: MaterialCardView = view.findViewById(R.id.tv_home_news_read_button)
        val tv_home_news_status_name: TextView = view.findViewById(R.id.tv_home_news_status_name)
        val tv_home_news_status_subtext: TextView = view.findViewById(R.id.tv_home_news_status_subtext)
        val tv_home_news_status_date: TextView = view.findViewById(R.id.tv_home_news_status_date)

        /**
         * Only the read button is given a click listener, so tapping elsewhere on the card does
         * nothing.
         */
        init {
            tv_home_news_read_button.setOnClickListener(this)
        }

        /**
         * adapterPosition is passed on without a check and can be RecyclerView.NO_POSITION if the
         * holder is no longer bound to an item.
         */
        override fun onClick(v: View) {
            when (v.id) {
                R.id.tv_home_news_read_button -> {
                    // get position
                    articleReadButtonClickListener.onClick(adapterPosition, v)
                }
            }
        }
    }
}
