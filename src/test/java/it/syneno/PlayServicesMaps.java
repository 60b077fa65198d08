/*
 * Fakes the Play services maps runtime with dynamic proxies. install writes proxies into the
 * static interface-typed fields of CameraUpdateFactory and BitmapDescriptorFactory, and wraps a
 * proxied IGoogleMapDelegate in the GoogleMap it exposes. The factory proxies return their own
 * arguments wrapped, so the delegate's moveCamera can unwrap the target and zoom the screen asked
 * for. Every map call goes through onMap, which records drawings, the marker and the camera in the
 * public fields and keeps the click listener for tap. Calls onMap does not handle get inert
 * proxies or default values.
 */
package it.syneno;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Play services' maps runtime, which this machine lacks (a device part, like GPS): the served maps SDK's factories
 * get a runtime, and a screen gets a GoogleMap that keeps what is drawn on it, answers taps and takes snapshots.
 */
public final class PlayServicesMaps {
    public final List<PolylineOptions> polylines = new ArrayList<>();
    public final List<TileOverlayOptions> tileOverlays = new ArrayList<>();
    public LatLng camera = new LatLng(0, 0);
    /**
     * Changes only when a camera update carries a second argument.
     */
    public float zoom = 12;
    public LatLng marker;
    public boolean markerVisible = true;
    /**
     * The listener from setOnMapClickListener; tap needs one to have been set.
     */
    private Object clickListener;
    public final GoogleMap map;

    private PlayServicesMaps() throws Exception {
        InvocationHandler factory = (proxy, method, args) -> {
            // For example, newLatLngZoom(place, 15f) yields a wrapper of {place, 15f}. A call with
            // no arguments wraps an empty array.
            if (method.getReturnType() == IObjectWrapper.class) return ObjectWrapper.wrap(args == null ? new Object[0] : args);
            return defaultValue(method);
        };
        runtime(CameraUpdateFactory.class, factory);
        runtime(BitmapDescriptorFactory.class, factory);
        map = new GoogleMap((IGoogleMapDelegate) stub(IGoogleMapDelegate.class, this::onMap));
    }

    /** Gives the maps SDK its runtime; map is for the screen's onMapReady. */
    public static PlayServicesMaps install() throws Exception {
        return new PlayServicesMaps();
    }

    /** A tap on the map at this place, as the runtime reports it to the screen's listener. */
    public void tap(LatLng place) throws Exception {
        call(clickListener, LatLng.class, place);
    }

    /**
     * Only the first argument is inspected, since each call handled here takes the object of
     * interest first.
     */
    private Object onMap(Object proxy, Method method, Object[] args) throws Exception {
        Class<?> type = method.getReturnType();
        Object arg = args == null ? null : args[0];
        if (arg instanceof PolylineOptions) {
            PolylineOptions options = (PolylineOptions) arg;
            polylines.add(options);
            // Any method of the returned polyline that returns a List hands back the options'
            // points, so reading points back shows what was drawn.
            return stub(type, (p, m, a) -> m.getReturnType() == List.class ? options.getPoints() : defaultValue(m));
        }
        if (arg instanceof TileOverlayOptions) tileOverlays.add((TileOverlayOptions) arg);
        if (method.getName().equals("addMarker")) {
            marker = ((com.google.android.gms.maps.model.MarkerOptions) arg).getPosition();
            return stub(type, (p, m, a) -> {
                // A LatLng argument moves the marker (setPosition); a Boolean sets its visibility
                // (setVisible, boxed by the proxy).
                if (a != null && a[0] instanceof LatLng) marker = (LatLng) a[0];
                if (a != null && a[0] instanceof Boolean) markerVisible = (Boolean) a[0];
                return defaultValue(m);
            });
        }
        if (method.getName().equals("moveCamera")) {
            // Unwraps what the factory proxy wrapped: newLatLng(p) gives {p} and leaves zoom
            // alone, while newLatLngZoom(p, 15f) gives {p, 15f}, so zoom becomes 15.
            Object[] update = ObjectWrapper.unwrap((IObjectWrapper) arg);
            camera = (LatLng) update[0];
            if (update.length > 1) zoom = (Float) update[1];
        }
        if (method.getName().equals("setOnMapClickListener")) clickListener = arg;
        // The snapshot callback runs at once, on the calling thread, with a blank 360×240 bitmap.
        if (method.getName().equals("snapshot")) call(arg, Bitmap.class, Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888));
        // Camera position reports the recorded camera and zoom, with tilt and bearing 0.
        if (type == CameraPosition.class) return new CameraPosition(camera, zoom, 0, 0);
        // Other interface results get inert proxies, so callers can keep calling methods on them.
        // A List return falls through to null.
        if (type.isInterface() && type != List.class) return stub(type, (p, m, a) -> defaultValue(m));
        return defaultValue(method);
    }

    private static void call(Object target, Class<?> argType, Object arg) throws Exception {
        // Invokes the first public method whose single parameter is exactly argType, and does
        // nothing if there is none. setAccessible allows the call when the listener's class is not
        // public, such as an anonymous class.
        for (Method m : target.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == argType) {
                m.setAccessible(true);
                m.invoke(target, arg);
                return;
            }
        }
    }

    private static void runtime(Class<?> sdkClass, InvocationHandler handler) throws Exception {
        // Replaces every static interface-typed field of the SDK class, which covers the fields
        // that hold its runtime delegate.
        for (Field field : sdkClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType().isInterface()) {
                field.setAccessible(true);
                field.set(null, stub(field.getType(), handler));
            }
        }
    }

    private static Object stub(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // equals, hashCode and toString are answered here, so a proxy can sit in collections
            // or logs without reaching the handler. toString gives the interface's simple name.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return type.getSimpleName();
                }
            }
            return handler.invoke(proxy, method, args);
        });
    }

    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        // Primitive returns need a value, because a proxy that returns null for a primitive method
        // throws NullPointerException.
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        return null;
    }
}
