/*
 * Gathers the resource ids of the card screen from the app's R class into small objects: view ids
 * for lookups, layouts for inflation, one colour and two dimensions. The card's fragments and list
 * adapters read them from here.
 */
package cardres

import yo.app.R

/**
 * The view ids of the card screen's layouts.
 */
object CardIds {
    val progressView = R.id.progress_view
    val replyContainer = R.id.reply_container
    val toolbar = R.id.toolbar
    val coverContainer = R.id.cover_container
    val coverClickArea = R.id.cover_click_area
    val coverImage = R.id.cover_image
    /**
     * CoverFragment looks this image up inside the view it is bound to and shows the loaded cover
     * in it.
     */
    val coverFragmentImage = R.id.cover_fragment_image
    val coverTitle = R.id.cover_title
    val badgeContainer = R.id.badge_container
    val noticeView = R.id.notice_view
    val statusView = R.id.status_view
    val primaryButton = R.id.primary_button
    val secondaryButton = R.id.secondary_button
    val videoOfferSeparator = R.id.video_offer_separator
    val videoOfferSection = R.id.video_offer_section
    val videoOfferText = R.id.video_offer_text
    val videoOfferButton = R.id.video_offer_button
    val optionsContainer = R.id.options_container
    val bindingProperty = R.id.binding_property
    val serverInfoContainer = R.id.server_info_container
    /**
     * ServerInfoFragment writes the server key and the comment count into this text view.
     */
    val serverInfoText = R.id.server_info_text
    val commentsSection = R.id.comments_section
    val loginButton = R.id.login_button
    val logoutButton = R.id.logout_button
    val regionButton = R.id.region_button
    val cardContainer = R.id.card_container
}

/**
 * The card screen's layouts.
 */
object CardLayouts {
    val landscapeCardActivity = R.layout.landscape_card_activity
    val landscapeCardFragment = R.layout.landscape_card_fragment
    /**
     * HeaderViewAdapter inflates this layout for its single row.
     */
    val header = R.layout.landscape_card_header
    val coverPlaceholder = R.layout.cover_placeholder
    val serverInfo = R.layout.server_info
    /**
     * FooterViewAdapter inflates this layout for the row under the comments.
     */
    val footer = R.layout.comments_footer
}

object CardColors {
    val toolbarBackground = R.color.card_toolbar_background
}

object CardDimens {
    /**
     * PlaceholderViewAdapter gives each empty row this height, in pixels.
     */
    val commentItemHeight = R.dimen.comment_item_height
    val itemSpacing = R.dimen.card_item_spacing
}
