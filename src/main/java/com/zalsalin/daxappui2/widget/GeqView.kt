/*
 * Draws a ten-bar graphic equalizer with dB labels from +5 to -5, and lets the user drag each bar
 * to set its gain. Gains are held in mGeqData as dB values clamped to ±5. mUserGain holds the same
 * gains as 20 integer slots in sixteenths of a dB, which are read from and written to
 * DolbyEffectController through the hosting context. onDraw records each bar's horizontal bounds,
 * and onTouchEvent uses them for hit testing, so touches match no bar until the view has drawn
 * once. A released or abandoned bar is snapped to half-dB steps by updateUserGain before its gains
 * are pushed.
 */
package com.zalsalin.daxappui2.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import com.zalsalin.daxappui2.R
import com.zalsalin.daxappui2.model.DolbyEffectController
import com.zalsalin.daxappui2.utils.IDsFragObserver
import java.util.Locale

class GeqView @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private lateinit var mTitlePaint: Paint
    private lateinit var mRecPaint: Paint
    private lateinit var mLinePaint:Paint
    private lateinit var mRect: Rect
    /**
     * Enabled flag. When false, touches are consumed but ignored, and the text and bars use the
     * disabled colors.
     */
    private var mState = true
    /**
     * Current gain per bar in dB. onDraw scales each entry against ±5 dB, so 5 fills half the
     * drawable height.
     */
    private var mGeqData = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    /**
     * One label per quarter line of the drawable height, from top to bottom. The empty strings
     * draw nothing at the ±2.5 dB lines.
     */
    private val yTitlesStrings = arrayOf("+5dB", "", "0dB", "", "-5dB")

    /**
     * Two slots per bar for 10 bars. onUpdateGeqData replaces this array wholesale when the
     * controller returns gains, and keeps it otherwise.
     */
    private var mUserGain: IntArray? = IntArray(20)

    /**
     * Index of the bar under the finger, or NO_SELECTED_BAR when there is none. updateUserGain
     * indexes arrays with it, so it must be in 0..9 whenever that method runs.
     */
    var mSelectedBar = NO_SELECTED_BAR

    private val mFragObserver: IDsFragObserver

    /**
     * Bar edges in pixels, written by the second loop of onDraw. Until the first draw they are all
     * zero, so no touch x can fall between them.
     */
    private val mXLeftPosition = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    private val mXRightPosition = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    private var animator: ValueAnimator? = null
    /**
     * Set and cleared by the animator's listener. It makes startGeqAnim ignore calls while a run
     * is in progress.
     */
    private var isAnimationStarted = false

    init {
        // Construction fails unless the context implements IDsFragObserver, which is passed to
        // every controller call.
        mFragObserver = context as IDsFragObserver
        init()
    }

    /**
     * Grows every bar from zero to its current gain over 300 ms. The gains are copied first, and
     * each frame writes copy times animated fraction back into mGeqData and redraws. Any change to
     * mGeqData during those 300 ms is therefore overwritten by the next frame.
     */
    @Synchronized
    fun startGeqAnim() {
        if (isAnimationStarted) {
            return
        }
        animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        animator!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                isAnimationStarted = true
            }

            override fun onAnimationEnd(animator: Animator) {
                isAnimationStarted = false
            }

            override fun onAnimationCancel(animator: Animator) {
                isAnimationStarted = false
            }
            override fun onAnimationRepeat(animator: Animator) {}
        })

        val tempGeqData = FloatArray(10)
        System.arraycopy(mGeqData, 0, tempGeqData, 0, mGeqData.size)
        animator!!.addUpdateListener {
            val value = animator!!.animatedValue as Float
            for (i in tempGeqData.indices) {
                mGeqData[i] = tempGeqData[i] * value
            }
            invalidate()
        }
        animator!!.duration = 300
        animator!!.interpolator = LinearInterpolator()
        animator!!.start()
    }

    /**
     * Switches between enabled and disabled. The redraw picks the matching colors and onTouchEvent
     * starts or stops reacting.
     */
    fun updateState(state: Boolean) {
        mState = state
        invalidate()
    }

    /**
     * Snaps the selected bar's gain to the nearest half dB and clamps it to ±5. It then rewrites
     * the slots that bar owns in mUserGain and pushes all 20 slots to the controller. Example: 2.3
     * dB floors to 2 with a remainder of 0.3, which falls in 0.25..0.75, so it becomes 2.5; -1.8
     * floors to -2 with 0.2 left, so it becomes -2.
     */
    private fun updateUserGain() {
        var bias = 0f
        if (mGeqData[mSelectedBar] >= MIN_GAIN && mGeqData[mSelectedBar] <= MAX_GAIN) {
            bias = kotlin.math.floor(mGeqData[mSelectedBar].toDouble()).toFloat()
            if (mGeqData[mSelectedBar] - bias < 0.25f) {
                mGeqData[mSelectedBar] = bias
            } else if (mGeqData[mSelectedBar] - bias in 0.25f..0.75f) {
                mGeqData[mSelectedBar] = bias + 0.50f
            } else if (mGeqData[mSelectedBar] - bias > 0.75f) {
                mGeqData[mSelectedBar] = bias + 1
            }
        }
        // Values outside ±5 skip the rounding above and are only clamped here.
        if (mGeqData[mSelectedBar] < -5f) {
            mGeqData[mSelectedBar] = -5f
        } else if (mGeqData[mSelectedBar] > 5f) {
            mGeqData[mSelectedBar] = 5f
        }
        // Slot 2i holds bar i times 16, and slot 2i+1 holds the mean of bars i and i+1 times 16.
        // Bar 9 has no right neighbour, so slot 19 repeats its own value. Example: bars at 2.5 and
        // 1.0 dB give 40 and 1.75 × 16 = 28. A bar other than 0 also rewrites slot 2i-1, which it
        // shares with its left neighbour.
        when (mSelectedBar) {
            0 -> {
                mUserGain!![mSelectedBar] = (mGeqData[mSelectedBar] * 16).toInt()
                mUserGain!![mSelectedBar + 1] =
                    (((mGeqData[mSelectedBar] + mGeqData[mSelectedBar + 1]) / 2) * 16).toInt()
            }
            9 -> {
                mUserGain!![(mSelectedBar) * 2 - 1] =
                    (((mGeqData[mSelectedBar - 1] + mGeqData[mSelectedBar]) / 2) * 16).toInt()
                mUserGain!![mSelectedBar * 2] = (mGeqData[mSelectedBar] * 16).toInt()
                mUserGain!![mSelectedBar * 2 + 1] = (mGeqData[mSelectedBar] * 16).toInt()
            }
            else -> {
                mUserGain!![(mSelectedBar) * 2 - 1] =
                    (((mGeqData[mSelectedBar - 1] + mGeqData[mSelectedBar]) / 2) * 16).toInt()
                mUserGain!![mSelectedBar * 2] = (mGeqData[mSelectedBar] * 16).toInt()
                mUserGain!![mSelectedBar * 2 + 1] =
                    (((mGeqData[mSelectedBar] + mGeqData[mSelectedBar + 1]) / 2) * 16).toInt()
            }
        }
        DolbyEffectController.setGraphicEqualizerBandGains(mFragObserver, mUserGain)
    }

    private fun init() {
        mTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTitlePaint.textAlign = Paint.Align.RIGHT
        mRecPaint = Paint()
        mLinePaint = Paint()
        mRect = Rect()
    }

    /**
     * Replaces the array reference and schedules a redraw with postInvalidate, which may be called
     * off the UI thread.
     */
    private fun showGeqData(geqData: FloatArray) {
        mGeqData = geqData
        postInvalidate()
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        val x = event.x
        // Drawable height without the top and bottom margins, matching the height used in onDraw.
        val height = this.height  - (resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin) * 2)
        // A disabled view still consumes the event, so the gesture is not passed on.
        if (mState == false) {
            return true
        }
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                var item = 0
                // Finds the bar under x. A touch in a gap between bars leaves mSelectedBar
                // unchanged.
                while (item < mGeqData.size) {
                    if (x > mXLeftPosition[item] && x < mXRightPosition[item]) {
                        mSelectedBar = item
                        break
                    }
                    item++
                }
                // Y coordinate of the 0 dB line. A positive diff means the finger is above it.
                val baseline = resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin) + height / 2f
                val diff = baseline - event.y

                item = 0
                while (item < mGeqData.size) {
                    if (x > mXLeftPosition[item] && x < mXRightPosition[item]) {
                        // Converts the finger's offset from the drawn middle line into dB at 10 dB
                        // per drawable height, as onDraw draws it. With a height of 480 px, a touch
                        // 120 px above the middle gives 2.5 dB.
                        mGeqData[item] = diff / height * 10
                        if (mGeqData[item] < -5f) {
                            mGeqData[item] = -5f
                        } else if (mGeqData[item] > 5f) {
                            mGeqData[item] = 5f
                        }

                        // The first loop has already selected the touched bar, so this commit of a
                        // previously selected bar does not fire on a down.
                        if ((mSelectedBar != item) && (mSelectedBar != NO_SELECTED_BAR)) {
                            updateUserGain()
                            postInvalidate()
                        }

                        // Same slot layout as updateUserGain, but it uses the unsnapped gain, so
                        // the controller follows the finger continuously.
                        if (item == 0) {
                            mUserGain!![item] = (mGeqData[item] * 16).toInt()
                            mUserGain!![item + 1] =
                                (((mGeqData[item] + mGeqData[item + 1]) / 2) * 16).toInt()
                        } else if (item == 9) {
                            mUserGain!![(item) * 2 - 1] =
                                (((mGeqData[item - 1] + mGeqData[item]) / 2) * 16).toInt()
                            mUserGain!![item * 2] = (mGeqData[item] * 16).toInt()
                            mUserGain!![item * 2 + 1] = (mGeqData[item] * 16).toInt()
                        } else if (item < 9) {
                            mUserGain!![(item) * 2 - 1] =
                                (((mGeqData[item - 1] + mGeqData[item]) / 2) * 16).toInt()
                            mUserGain!![item * 2] = (mGeqData[item] * 16).toInt()
                            mUserGain!![item * 2 + 1] =
                                (((mGeqData[item] + mGeqData[item + 1]) / 2) * 16).toInt()
                        }
                        DolbyEffectController.setGraphicEqualizerBandGains(mFragObserver, mUserGain)
                        // Recorded after the check above, so the next move can tell whether the
                        // finger crossed to another bar.
                        mSelectedBar = item
                        showGeqData(mGeqData)
                        return true
                    }
                    item++
                }
                // A touch outside every bar is consumed without any change.
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val baseline = resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin) + height / 2f
                val diff = baseline - event.y

                var item = 0
                while (item < mGeqData.size) {
                    if (x > mXLeftPosition[item] && x < mXRightPosition[item]) {
                        mGeqData[item] = diff / height * 10
                        if (mGeqData[item] < -5f) {
                            mGeqData[item] = -5f
                        } else if (mGeqData[item] > 5f) {
                            mGeqData[item] = 5f
                        }

                        // When the finger crosses to another bar, the previous bar is snapped and
                        // committed before the new bar takes the finger's gain.
                        if ((mSelectedBar != item) && (mSelectedBar != NO_SELECTED_BAR)) {
                            updateUserGain()
                            postInvalidate()
                        }

                        if (item == 0) {
                            mUserGain!![item] = (mGeqData[item] * 16).toInt()
                            mUserGain!![item + 1] =
                                (((mGeqData[item] + mGeqData[item + 1]) / 2) * 16).toInt()
                        } else if (item == 9) {
                            mUserGain!![(item) * 2 - 1] =
                                (((mGeqData[item - 1] + mGeqData[item]) / 2) * 16).toInt()
                            mUserGain!![item * 2] = (mGeqData[item] * 16).toInt()
                            mUserGain!![item * 2 + 1] = (mGeqData[item] * 16).toInt()
                        } else if (item < 9) {
                            mUserGain!![(item) * 2 - 1] =
                                (((mGeqData[item - 1] + mGeqData[item]) / 2) * 16).toInt()
                            mUserGain!![item * 2] = (mGeqData[item] * 16).toInt()
                            mUserGain!![item * 2 + 1] =
                                (((mGeqData[item] + mGeqData[item + 1]) / 2) * 16).toInt()
                        }
                        DolbyEffectController.setGraphicEqualizerBandGains(mFragObserver, mUserGain)
                        mSelectedBar = item
                        showGeqData(mGeqData)
                        return true
                    }
                    item++
                }
                return true
            }
            // Releasing snaps the last bar to half-dB steps, pushes it and clears the selection.
            // ACTION_CANCEL and other actions fall through without doing this.
            MotionEvent.ACTION_UP -> {
                if (mSelectedBar != NO_SELECTED_BAR) {
                    updateUserGain()
                    mSelectedBar = NO_SELECTED_BAR
                    postInvalidate()
                }
            }
        }
        return true
    }

    /**
     * Paints the labels, then the background bars with their middle lines, then the gain bars.
     * Every position is recomputed each frame from the view size and dimension resources.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val scale = context.resources.displayMetrics.density

        val height =
            this.height - resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin) * 2
        val width = this.width
        val hPerHeight = height / 4f

        // In right-to-left locales, the labels are left-aligned at the right edge and the bars run
        // from right to left.
        val direction = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            mTitlePaint.textAlign = Paint.Align.LEFT
        } else {
            mTitlePaint.textAlign = Paint.Align.RIGHT
        }

        mTitlePaint.textSize = resources.getDimensionPixelSize(R.dimen.geq_text_size).toFloat()
        mTitlePaint.typeface = resources.getFont(R.font.avenirltstd_book)
        if (mState == true) {
            mTitlePaint.color = resources.getColor(R.color.colorGeqGainText, context.theme)
        } else {
            mTitlePaint.color = resources.getColor(R.color.colorGeqDisableText, context.theme)
        }
        // The descent and the full font height are used to place each label's baseline relative to
        // its quarter line.
        val fontMetrics = mTitlePaint.getFontMetrics()
        val fontBaseLineAdjust = fontMetrics.descent.toInt()
        val fontHeight = fontMetrics.bottom - fontMetrics.top

        val textWidth = mTitlePaint.measureText(yTitlesStrings[0])
        var titleViewWidth = textWidth
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            titleViewWidth = width - textWidth
        }
        // The labels sit on the five quarter lines. The top one is lowered by its font height so
        // it fits below the margin, the middle three are centred on their lines, and the bottom
        // one has its descent at the bottom edge.
        for (i in yTitlesStrings.indices) {
            var baseY = 0f
            when (i) {
                0 -> baseY = (fontHeight - fontBaseLineAdjust + resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin)).toFloat()
                1 -> baseY =
                    (hPerHeight + fontHeight / 2 - fontBaseLineAdjust + resources.getDimensionPixelSize(
                        R.dimen.geq_border_vertical_margin
                    )).toFloat()
                2 -> baseY =
                    (2 * hPerHeight + fontHeight / 2 - fontBaseLineAdjust + resources.getDimensionPixelSize(
                        R.dimen.geq_border_vertical_margin
                    )).toFloat()
                3 -> baseY =
                    (3 * hPerHeight + fontHeight / 2 - fontBaseLineAdjust + resources.getDimensionPixelSize(
                        R.dimen.geq_border_vertical_margin
                    )).toFloat()
                else -> baseY =
                    (4 * hPerHeight - fontBaseLineAdjust + resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin)).toFloat()
            }
            canvas.drawText(yTitlesStrings[i], titleViewWidth, baseY, mTitlePaint)
        }

        // Bars start after the width of the widest label, so labels and bars do not overlap.
        val marginFromStart = textWidth.toInt()
        resources.getDimensionPixelSize(R.dimen.geq_margin_between_text_and_bar)
        val xAxisLength = width - marginFromStart
        // each bar takes 70% of its slot, the remaining 30% is spacing
        val step = xAxisLength / mGeqData.size
        val barWidth = (step * 0.7).toFloat()
        val barSpaceWidth = (step * 0.3).toFloat()
        // Example in a left-to-right layout: width 1080 and label width 80 give a 1000 px axis and
        // step 100 by integer division. Bar 0 spans 110..180 and bar 3 spans 410..480, each 70 px
        // wide with 30 px of space before it.
        var barStartX = marginFromStart
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            barStartX = width - marginFromStart
        }

        for (i in mGeqData.indices) {
            mRecPaint.color = resources.getColor(R.color.colorGeqBackgroundBar, context.theme)

            // getClipBounds fills mRect. Left and right are then overwritten here, and top and
            // bottom are set below.
            canvas.getClipBounds(mRect)
            if (direction == View.LAYOUT_DIRECTION_RTL) {
                mRect.left = barStartX - (i + 1) * step
                if (i == 0) {
                    mRect.right = (barStartX - barSpaceWidth).toInt()
                } else {
                    mRect.right = barStartX - ((i + 1) * step - barWidth).toInt()
                }
            } else {
                if (i == 0) {
                    mRect.left = (barStartX + barSpaceWidth).toInt()
                } else {
                    mRect.left = ((i + 1) * step - barWidth).toInt() + barStartX
                }
                mRect.right = (i + 1) * step + barStartX
            }

            mRect.top = resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin)
            mRect.bottom = resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin) + height
            canvas.drawRect(mRect, mRecPaint)

            // Y coordinate of the 0 dB line, where the middle line is drawn across each background
            // bar.
            val zeroLevel =  resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin) + height / 2

            mLinePaint.color = resources.getColor(R.color.colorGeqBarMiddleLine, context.theme)
            mLinePaint.strokeWidth = 1 * scale
            canvas.drawLine(mRect.left.toFloat(), zeroLevel.toFloat(), mRect.right.toFloat(), zeroLevel.toFloat(), mLinePaint)
        }

        // The second pass draws the gain bars over the backgrounds and stores each bar's edges for
        // onTouchEvent.
        for (i in mGeqData.indices){
            val g = mGeqData[i]
            canvas.getClipBounds(mRect)
            if (direction == View.LAYOUT_DIRECTION_RTL) {
                if (i == 0) {
                    mRect.right = (barStartX - barSpaceWidth).toInt()
                } else {
                    mRect.right = barStartX - ((i + 1) * step - barWidth).toInt()
                }
                mRect.left = barStartX - (i + 1) * step
            } else {
                if (i == 0) {
                    mRect.left = (barStartX + barSpaceWidth).toInt()
                } else {
                    mRect.left = ((i + 1) * step - barWidth).toInt() + barStartX
                }
                mRect.right = (i + 1) * step + barStartX
            }

            if (mState == true) {
                mRecPaint.color = resources.getColor(R.color.colorGeqBar, context.theme)
            }else{
                mRecPaint.color = resources.getColor(R.color.colorGeqBarDisable, context.theme)
            }
            mXLeftPosition[i] = mRect.left
            mXRightPosition[i] = mRect.right

            val zeroLevel =  resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin) + height / 2
            // Bar length is g/5 of the half height, and half the middle-line thickness is left
            // clear at the zero line. Example: height 480 and g = 2.5 put the top 120 px above the
            // zero line. A gain of exactly zero draws nothing.
            if (g > 0) {
                mRect.top = zeroLevel - ((height / 2) * (g / 5)).toInt()
                mRect.bottom = zeroLevel - resources.getDimensionPixelSize(R.dimen.geq_middle_line_size) / 2
            } else if (g < 0) {
                mRect.top = zeroLevel + resources.getDimensionPixelSize(R.dimen.geq_middle_line_size) / 2
                mRect.bottom = zeroLevel - ((height / 2) * (g / 5)).toInt()
            }

            if (g != 0f) {
                canvas.drawRect(mRect, mRecPaint)
            }
        }
    }


    /**
     * Reloads the gains from the controller. If the controller returns null, both arrays stay
     * unchanged and the method returns. Each even slot divided by 16 gives a bar's dB value,
     * clamped to ±5. Example: 96 gives 6, which is clamped to 5 and written back as 80.
     */
    fun onUpdateGeqData() {
        var valueChanged = false

        // check if there are valid data
        mUserGain = DolbyEffectController.getGraphicEqualizerBandGains(mFragObserver) ?: return
        for (i in mGeqData.indices){
            mGeqData[i] = (mUserGain!![i * 2].toFloat() / 16)
            if (mGeqData[i] > 5f){
                mGeqData[i] = 5f
                valueChanged = true
            } else if (mGeqData[i] < -5f){
                mGeqData[i] = -5f
                valueChanged = true
            }

            // valueChanged is never reset inside the loop. Once any bar is clamped, that bar and
            // every later bar get their slots rewritten.
            if (valueChanged){
                if (i == 0) {
                    mUserGain!![i] = (mGeqData[i] * 16).toInt()
                    mUserGain!![i + 1] =
                        (((mGeqData[i] + mGeqData[i + 1]) / 2) * 16).toInt()
                } else if (i == 9) {
                    mUserGain!![i * 2 - 1] =
                        (((mGeqData[i - 1] + mGeqData[i]) / 2) * 16).toInt()
                    mUserGain!![i * 2] = (mGeqData[i] * 16).toInt()
                    mUserGain!![i * 2 + 1] = (mGeqData[i] * 16).toInt()
                } else {
                    mUserGain!![i * 2 - 1] =
                        (((mGeqData[i - 1] + mGeqData[i]) / 2) * 16).toInt()
                    mUserGain!![i * 2] = (mGeqData[i] * 16).toInt()
                    mUserGain!![i * 2 + 1] =
                        (((mGeqData[i] + mGeqData[i + 1]) / 2) * 16).toInt()
                }
            }
        }
        // The gains are pushed back only when a clamp changed them. Either way the view is
        // redrawn.
        if (valueChanged) {
            DolbyEffectController.setGraphicEqualizerBandGains(mFragObserver, mUserGain)
        }
        showGeqData(mGeqData)
    }

    companion object {
        /**
         * Value of mSelectedBar meaning that no bar is being dragged.
         */
        const val NO_SELECTED_BAR = -1
        /**
         * Bounds for the half-dB snapping in updateUserGain. The clamps elsewhere use the literal
         * ±5.
         */
        private const val MAX_GAIN = 5
        private const val MIN_GAIN = -5
    }
}
