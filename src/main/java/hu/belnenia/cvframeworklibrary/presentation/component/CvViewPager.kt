/*
 * A ViewPager that returns the fragment shown on its current page as a CvFragment.
 */
package hu.belnenia.cvframeworklibrary.presentation.component

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import hu.belnenia.cvframeworklibrary.presentation.base.CvFragment

class CvViewPager: ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // Looks up the current page by the tag FragmentPagerAdapter gives its fragments
    fun getSelectedFragment(fragmentManager: FragmentManager): CvFragment? {
        // FragmentPagerAdapter tags its fragments with the pager id and the item id, which
        // defaults to the position. The result is null when no fragment is found or it is not a
        // CvFragment.
        return fragmentManager.findFragmentByTag("android:switcher:$id:$currentItem") as? CvFragment
    }
}
