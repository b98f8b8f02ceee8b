/*
 * Builds one fragment page per remote content item for a paged view. getItem chooses the fragment
 * by comparing the item's contentType case-insensitively against fixed type names. Unmatched types
 * fall back to a PDF or web view of the item's url. getCount and getPageTitle read the same list,
 * so its order sets both page order and titles.
 */
package framework.base.pageadapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import framework.base.fragment.FacebookFragment
import framework.base.fragment.ImageScrollFragment
import framework.base.fragment.InstagramFragment
import framework.base.fragment.NotificationFragment
import framework.base.fragment.OTTCFragment
import framework.base.fragment.PdfViewFragment
import framework.base.fragment.RssFragment
import framework.base.fragment.TableFragment
import framework.base.fragment.TextFragmentDeprecated
import framework.base.fragment.TwitterFragment
import framework.base.fragment.WebViewFragment
import framework.base.rest.Model

/**
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state, while
 * the other pages stay started.
 */
class ViewPageAdapter(fragmentManager: FragmentManager, private val content: List<Model.RemoteContentItem>, private val payload: String, private val url: String) : FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return when {
          // Both sides are upper-cased, so "twitterconnector" and "TWITTERCONNECTOR" match alike,
          // and the branches are tried from top to bottom.
          content[position].contentType.toUpperCase() == "TwitterConnector".toUpperCase() -> {
                TwitterFragment.newInstance(content[position])
            }
            content[position].contentType.toUpperCase() == "FacebookConnector".toUpperCase() -> {
                FacebookFragment.newInstance(content[position])
            }
            content[position].contentType.toUpperCase() == "TableWithHeaderImage".toUpperCase() -> {
                TableFragment.newInstance(content[position])
            }
            content[position].contentType.toUpperCase() == "TEXTWITHHEADERIMAGE".toUpperCase() -> {
                // This is the only branch that uses the adapter-wide payload and url, packing them
                // with the item under the keys data, payload and url.
                val bundle = Bundle()
                bundle.putSerializable("data", content[position])
                bundle.putString("payload",payload)
                bundle.putString("url",url)
                TextFragmentDeprecated.newInstance(bundle)
            }
            content[position].contentType.toUpperCase() == "InstagramConnector".toUpperCase() -> {
                InstagramFragment.newInstance(content[position])
            }
            content[position].contentType.toUpperCase() == "ImageVerticalScroll".toUpperCase() -> {
                ImageScrollFragment.newInstance(content[position])
            }
            content[position].contentType.toUpperCase() == "OTTConnector".toUpperCase() -> {
                OTTCFragment.newInstance(content[position])
            }
            content[position].contentType.toUpperCase() == "PushNotificationsList".toUpperCase() -> {
                // No item is passed here, so the page is built the same way whatever fields the
                // entry has.
                NotificationFragment.newInstance()
            }

            content[position].contentType.toUpperCase() == "WebViewWithHeaderImage".toUpperCase() -> {
                // This is a substring test rather than an extension check, so a url such as a path
                // containing "Report.PDF" anywhere selects the PDF viewer.
                if(content[position].url.contains(".pdf",ignoreCase = true))
                    PdfViewFragment.newInstance(content[position])
                else
                    WebViewFragment.newInstance(content[position])
            }

            content[position].contentType.toUpperCase() == "RssConnector".toUpperCase() -> {
                RssFragment.newInstance(content[position])

            }

               else -> {
                // Unlike the matching branch above, this fallback gives the fragments only the url
                // string, not the whole item.
                if(content[position].url.contains(".pdf",ignoreCase = true))
                    PdfViewFragment.newInstance(content[position].url)
                else
                    WebViewFragment.newInstance(content[position].url)

            }
        }
    }

    override fun getCount(): Int {
        return content.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        // The label becomes the title of the page at the same index that getItem builds.
        return content[position].label
    }
}
