/*
 * Wraps RouteView.moreArrived as a Consumer, so a later RouteView.Found can be handed over with
 * the route view, list, string, header view and flag captured when the callback was built. The
 * constructor only stores these references. accept passes them on every call, with the result
 * last, in the order moreArrived takes them.
 */
package app.garvibex;

import android.view.View;

import java.util.List;
import java.util.function.Consumer;

/**
 * Forwards each accepted RouteView.Found to RouteView.moreArrived together with the five values
 * captured at construction.
 */
public final class MoreArriveCallback implements Consumer<RouteView.Found>
{
    public final RouteView view;
    public final List<Vt.Journey> have;
    public final String keepWhen;
    public final View keepHead;
    public final boolean later;
    
    public MoreArriveCallback(final RouteView view, final List<Vt.Journey> have, final String keepWhen, final View keepHead, final boolean later) {
        this.view = view;
        this.have = have;
        this.keepWhen = keepWhen;
        this.keepHead = keepHead;
        this.later = later;
    }
    
    @Override
    public final void accept(final RouteView.Found f) {
        RouteView.moreArrived(this.view, this.have, this.keepWhen, this.keepHead, this.later, f);
    }
}
