package galnotia.yemoney.network;

import android.widget.AbsListView;

// The ScrollEndListener class: asks for more when the user scrolls to the end of the list.
// It does not fire when it is attached (setOnScrollListener and layout passes call onScroll too),
// only while the user scrolls, and once per load: again only after the list has grown.
public abstract class ScrollEndListener implements AbsListView.OnScrollListener {

	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	private boolean loading = false;
	private boolean userScrolling = false;

	public ScrollEndListener() {
	}

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		userScrolling = scrollState != SCROLL_STATE_IDLE;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
		}

		if (!loading && userScrolling && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loading = true;
			previousTotalItemCount = totalItemCount;
			currentPage++;
			onLoadMore(currentPage, totalItemCount);
		}
	}

}
