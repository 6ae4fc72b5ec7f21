package app.garvibex;

import android.view.View;

import java.util.List;
import java.util.function.Consumer;

/**
 * Forwards each accepted value, as a RouteView.Found, to RouteView together with the five values
 * captured at construction.
 */
public final class RouteView$$ExternalSyntheticLambda42 implements Consumer
{
    public final RouteView view;
    public final List items;
    public final String query;
    public final View anchor;
    public final boolean flag;
    
    public RouteView$$ExternalSyntheticLambda42(final RouteView view, final List items, final String query, final View anchor, final boolean flag) {
        this.view = view;
        this.items = items;
        this.query = query;
        this.anchor = anchor;
        this.flag = flag;
    }
    
    @Override
    public final void accept(final Object o) {
        // A value that is not a RouteView.Found throws ClassCastException here.
        RouteView.$r8$lambda$AN6YC3CRXLeCBWtMGqpNT12VHKs(this.view, this.items, this.query, this.anchor, this.flag, (RouteView.Found)o);
    }
}
