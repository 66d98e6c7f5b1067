/*
 * The lower 55% of the scanner page, built in code. render shows the JSON that updateScanPanel
 * sends: an optional "title" line and optional "items", one row per text, or the empty hint when
 * there are no rows; JSON that does not parse leaves the panel as it was. The finish button calls
 * onFinish and the resume button calls onResume; single mode hides the resume button.
 */
package uts.sdk.modules.uporderScan

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONObject

@SuppressLint("ViewConstructor")
internal class ScanPanelView(
    context: Context,
    private val onFinish: () -> Unit,
    private val onResume: () -> Unit,
) : LinearLayout(context) {

  private val titleView: TextView
  private val emptyView: TextView
  private val rowsScroll: ScrollView
  private val rowsBox: LinearLayout
  private val resumeBtn: Button
  private val finishBtn: Button

  init {
    orientation = VERTICAL
    setBackgroundColor(Color.WHITE)
    setPadding(dip(16), dip(12), dip(16), dip(16))

    titleView =
        TextView(context).apply {
          setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
          setTextColor(Color.parseColor("#222222"))
          setTypeface(typeface, Typeface.BOLD)
          visibility = GONE
        }
    addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

    // 无记录时显示空提示，有记录时显示可滚动的行列表，两者各占剩余高度。
    emptyView =
        TextView(context).apply {
          text = "暂无扫描记录"
          setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
          setTextColor(Color.parseColor("#999999"))
          gravity = Gravity.CENTER
        }
    addView(emptyView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    rowsBox = LinearLayout(context).apply { orientation = VERTICAL }
    rowsScroll = ScrollView(context).apply { visibility = GONE }
    rowsScroll.addView(rowsBox)
    addView(rowsScroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

    val buttonRow = LinearLayout(context).apply { orientation = HORIZONTAL }
    resumeBtn = makeButton("继续扫码", Color.parseColor("#E8ECF5"), Color.parseColor("#3a4d8f")) { onResume() }
    finishBtn = makeButton("完成", Color.parseColor("#3a4d8f"), Color.WHITE) { onFinish() }
    buttonRow.addView(resumeBtn, LayoutParams(0, dip(44), 1f).apply { marginEnd = dip(12) })
    buttonRow.addView(finishBtn, LayoutParams(0, dip(44), 1f))
    addView(buttonRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dip(12) })
  }

  fun render(json: String) {
    val data =
        try {
          JSONObject(json)
        } catch (_: Exception) {
          return
        }
    val title = data.optString("title", "")
    titleView.text = title
    titleView.visibility = if (title.isEmpty()) GONE else VISIBLE
    rowsBox.removeAllViews()
    val items = data.optJSONArray("items")
    if (items != null) {
      for (i in 0 until items.length()) {
        rowsBox.addView(
            TextView(context).apply {
              text = items.optString(i)
              setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
              setTextColor(Color.parseColor("#333333"))
              setPadding(0, dip(8), 0, dip(8))
            })
      }
    }
    val hasRows = rowsBox.childCount > 0
    rowsScroll.visibility = if (hasRows) VISIBLE else GONE
    emptyView.visibility = if (hasRows) GONE else VISIBLE
  }

  fun setEmptyHint(text: String) {
    emptyView.text = text
  }

  fun setFinishText(text: String) {
    finishBtn.text = text
  }

  fun applySingleMode() {
    resumeBtn.visibility = GONE
  }

  private fun makeButton(label: String, fill: Int, textColor: Int, onClick: () -> Unit): Button =
      Button(context).apply {
        text = label
        isAllCaps = false
        setTextColor(textColor)
        background = GradientDrawable().apply {
          cornerRadius = dip(22).toFloat()
          setColor(fill)
        }
        setOnClickListener { onClick() }
      }

  private fun dip(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
}
