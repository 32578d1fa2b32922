/*
 * Plays the first fully visible auto-play-capable item of a RecyclerView and switches players as
 * the list scrolls. start registers a ScrollWatcher. Each scroll replaces the pending event in a
 * background Dispatcher thread, which waits until no new event has arrived for the delay and then
 * posts that event to the main thread. There, getFacade picks the candidate and onFacadeChanged
 * stops the old player and starts the new one. isRequestStarted remembers a start that was refused
 * or interrupted, so setEnabled, activity resume and activity result can retry it. stop, pause and
 * destroy cancel the thread and remove the listener.
 */
package ch.srf.android.media.facade;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.core.helper.AbstractLifeCycleHelper;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.NetworkUtil;

import java.util.Objects;

public class AutoPlayFacade extends AbstractLifeCycleHelper {
	
	/**
	 * Quiet period in milliseconds after the last scroll before the visible items are
	 * re-evaluated; it is read only when a new Dispatcher is built, so changes take effect after
	 * the next stop and start.
	 */
	private int delay = 500;
	
	private RecyclerView recyclerView;
	
	private Dispatcher dispatcher;
	
	/**
	 * Facade currently chosen to play; start nulls it after handing the first candidate to a
	 * ResumeEvent, so onFacadeChanged treats that candidate as new.
	 */
	private MediaPlayerFacade current;
	
	private ScrollWatcher scrollWatcher;
	
	private boolean isEnabled;

	private boolean isStarted;

	private boolean isRequestStarted;

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	public void start() {
		start(null);
	}

	public void start(Intent data) {
		// Set before the checks so that a start refused while started, disabled or offline stays
		// pending for setEnabled, onActivityResumed and onActivityResult to retry.
		isRequestStarted = true;
		if (isStarted || !isEnabled() || !NetworkUtil.isConnected(getContext())) {
			return;
		}
		isRequestStarted = false;
		
		scrollWatcher = new ScrollWatcher();
		if (recyclerView != null) {
			recyclerView.addOnScrollListener(scrollWatcher);
			current = getFacade(recyclerView);
		}
		// The Dispatcher starts its thread in its own constructor, so one is created only when
		// none exists; stop nulls it because a finished thread cannot be restarted.
		if (dispatcher == null) {
			dispatcher = new Dispatcher(delay);
		}
		if (current != null) {
			if (data != null) {
				current.setInitialPosition(data.getLongExtra("ch.srf.android.media.START_POSITION", 0));
			}
			// The first candidate is played through the dispatcher after the delay, on the main
			// thread, using the facade captured now instead of querying the list again.
			dispatcher.setEvent(new ResumeEvent(current));
			current = null;
		}
		isStarted = true;
	}

	public void stop() {
		isRequestStarted = false;
		if (!isStarted) {
			return;
		}
		if (dispatcher != null) {
			// Ends the polling loop and drops events already posted but not yet run, so no player
			// starts after stop returns.
			dispatcher.cancel();
			dispatcher = null;
		}
		if (current != null) {
			current.stop();
			// Resets the start position so a later play of this facade does not resume at an extra
			// value from an earlier activity result.
			current.setInitialPosition(0);
		}
		if (scrollWatcher != null && recyclerView != null) {
			recyclerView.removeOnScrollListener(scrollWatcher);
			scrollWatcher = null;
		}
		isStarted = false;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean enabled) {
		if (enabled == isEnabled()) {
			return;
		}
		isEnabled = enabled;
		// Enabling starts only if a start was requested earlier; disabling always tears down.
		if (isEnabled() && isRequestStarted) {
			start();
		} else if (!isEnabled()) {
			stop();
		}
	}
	
	@Override
	protected void onActivityResult(Intent data) {
		if (isRequestStarted) {
			start(data);
		}
	}

	@Override
    protected void onActivityResumed() {
        if (isRequestStarted) {
            start();
        }
    }

    @Override
    protected void onActivityPaused() {
		// Computed before stop, which clears both flags. Example: enabled and started gives
		// restart = true, so the next onActivityResumed calls start again.
		boolean restart = isEnabled && (isRequestStarted || isStarted);
		stop();
		isRequestStarted = restart;
    }

    @Override
    protected void onActivityDestroyed() {
        stop();
    }

	protected void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		if (dispatcher != null) {
			// Each scroll overwrites the pending event and restarts its countdown, so getFacade
			// runs only once scrolling pauses for the delay.
			dispatcher.setEvent(new Event(recyclerView, dx, dy));
		}
	}

	protected void onFacadeChanged(MediaPlayerFacade facade) {
		// keep the current player when the same media is already in state 5 or 1
		if (current == null || facade == null || (current != facade
                && !Objects.equals(current.getMediaUrn(), facade.getMediaUrn()))
                || (5 != current.getState() && 1 != current.getState())) {
            // Runs only when the choice changes. A different facade whose URN matches the current
            // one is ignored while the current state is 5 or 1.
            if (current != null) {
                if (LogHelper.isEnabled(LogHelper.DEBUG)) {
                    LogHelper.log(this, LogHelper.DEBUG, "stop playing - articles id: {0}", current.getMediaUrn());
                }
                current.stop();
                current.setInitialPosition(0);
            }
            if (facade != null) {
                if (LogHelper.isEnabled(LogHelper.DEBUG)) {
                    LogHelper.log(this, LogHelper.DEBUG, "start playing - articles id: {0}", facade.getMediaUrn());
                }
                // The boolean passed to play is true only when the URN is present and is a video.
                facade.play(facade.getMediaUrn() != null && facade.getMediaUrn().isVideo());
            }
            // Updated even to null, so when no candidate is fully on screen the old player is
            // stopped and nothing plays.
            current = facade;
        }
    }

    /**
     * Walks the attached children in order and binds the first holder that supports auto-play, has
     * it enabled, has a player view that is not GONE, and whose on-screen rectangle lies entirely
     * inside the viewport; it returns null otherwise. The context must be an AppCompatActivity for
     * the cast to succeed.
     */
    protected MediaPlayerFacade getFacade(RecyclerView recyclerView) {
        Rect screen = AppUtil.getViewportBounds((AppCompatActivity) getContext());

        AutoPlaySupport component = null;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View itemView = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(itemView);
            if (holder instanceof AutoPlaySupport) {
                AutoPlaySupport support = (AutoPlaySupport) holder;
                if (support.isAutoplayEnabled()
                        && support.getPlayerView().getVisibility() != View.GONE
				) {
                    int[] location = new int[2];
                    support.getPlayerView().getLocationOnScreen(location);
                    
                    // Example: location (0, 300) with a 1080×608 view gives (0, 300, 1080, 908),
                    // which must fit inside the viewport bounds, so partly visible players are
                    // skipped.
                    Rect surface = new Rect(location[0], location[1], location[0] +
							support.getPlayerView().getWidth(), location[1] + support.getPlayerView().getHeight());
                    if (screen.contains(surface)) {
                        component = support;
                        break;
                    }
                }
            }
        }
        return component != null ? component.bindFacade() : null;
    }

	@Override
	public void setContext(@Nullable Context context) {
		// Not supported.
	}

	class ResumeEvent implements Runnable {
		
		MediaPlayerFacade facade;
		
		ResumeEvent(MediaPlayerFacade facade) {
			this.facade = facade;
		}

		@Override
		public void run() {
			onFacadeChanged(facade);
		}

	}

	/**
	 * Re-queries the list when it runs rather than when it is created; dx and dy are stored but
	 * unused by run.
	 */
	class Event implements Runnable {

		RecyclerView recyclerView;

		int dx;

		int dy;

		Event(RecyclerView recyclerView, int dx, int dy) {
			this.recyclerView = recyclerView;
			this.dx = dx;
			this.dy = dy;
		}

		@Override
		public void run() {
			MediaPlayerFacade facade = getFacade(recyclerView);
			onFacadeChanged(facade);
		}

	}

	/**
	 * Background thread that ticks every 10 ms. setEvent arms a countdown of offset milliseconds,
	 * and when it reaches zero the pending Runnable is posted to the main looper. Only the latest
	 * event survives; with offset 500, the event fires about 50 ticks after the last setEvent.
	 */
	static class Dispatcher extends Thread {

		Handler handler = new Handler(Looper.getMainLooper());
		
		int time;

		Runnable current;

		Runnable next;
		
		int offset;
		
		volatile boolean cancelled;

		Dispatcher(int offset) {
			this.offset = offset;
			start();
		}
		
		public void cancel() {
			synchronized (this) {
				// Runs under the same lock as the loop body, so once cancel returns the loop
				// cannot post again.
				this.cancelled = true;
				handler.removeCallbacksAndMessages(null);
			}
		}
		
		public void setEvent(Runnable event) {
			synchronized (this) {
				this.time = offset;
				this.next = event;
			}
		}

		@Override
		public void run() {
			Functions.uncheckedException(() -> {
				while (!cancelled) {
					sleep(10);
					synchronized (this) {
						if (cancelled || next == null) {
							continue;
						}
						// Counts down in 10 ms steps while an event is pending; a new setEvent
						// resets time to offset.
						if (time > 0) {
							time -= 10;
							continue;
						}
						if (LogHelper.isEnabled(LogHelper.VERBOSE)) {
							LogHelper.log(this, LogHelper.VERBOSE, "call autoplay");
						}
						// Posted to the main looper because the events read views and drive
						// players.
						handler.post(next);
						current = next;
						next = null;
					}
				}
			}, "dispatcher interrupted");
			if (LogHelper.isEnabled(LogHelper.DEBUG)) {
				LogHelper.log(this, LogHelper.DEBUG, "dispatcher cancelled");
			}
		}

	}

	class ScrollWatcher extends RecyclerView.OnScrollListener {

		@Override
		public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
			AutoPlayFacade.this.onScrolled(recyclerView, dx, dy);
		}

	}

	/**
	 * Implemented by ViewHolders whose player may start automatically; getFacade calls bindFacade
	 * only on the holder it selects.
	 */
	public interface AutoPlaySupport {

		boolean isAutoplayEnabled();

		MediaPlayerFacade bindFacade();

		View getPlayerView();

	}

}
