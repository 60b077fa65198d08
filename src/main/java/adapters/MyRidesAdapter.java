/*
 * Drives the rides screen list: position 0 is a stats header, and each later position shows one
 * entry of items, which is a section title, a single ride, or a row that scrolls the latest rides
 * sideways. getItemViewType and onBindViewHolder both shift the position down by one to reach
 * items, and onCreateViewHolder picks the layout from the returned type. The sideways row uses one
 * inner LastRideHorizontaAdapter, created on first bind and fed through the rides list that each
 * bind refills; each of its cards draws the ride's path on its own map thumbnail. Taps on rides
 * and on the stats header call back into the fragment when it is a MyRidesFragment.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import entities.Point;
import entities.Ride;

import fragment.MyRidesFragment;

import it.syneno.app.R;

import java.util.ArrayList;

import tools.manager.StoreLocalManager;

// this class is to create the list of rides in MyRidesFragment class
public class MyRidesAdapter extends RecyclerView.Adapter<MyRidesAdapter.MyViewHolder> {
    /**
     * Entries that follow the header, so index 0 here is list position 1.
     */
    ArrayList<Item> items;

    // position of the first visible horizontal scrolling view
    int firstHorizontalVisiblePosition = 0;

    /**
     * Backing list of the shared inner adapter; each bind of a last rides row clears and refills
     * it, so the list object stays the same while its contents change.
     */
    ArrayList<Ride> rides = new ArrayList<>();
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder reaches TYPE_ROW_3_RIDES
     * through its final else rather than by testing it.
     */
    final int TYPE_SECTION = 1;
    final int TYPE_ROW_3_RIDES = 2;
    final int TYPE_ROW_RIDE = 3;
    final int TYPE_ROW_STATS = 4;
    /**
     * The most recently created last rides row holder; each such holder keeps its inner list, its
     * adapter and its scroll listener across rebinds.
     */
    MyViewHolder vhLastRides;
    /**
     * Created on the first bind of a last rides row and reused by every later one; reloadFirstCell
     * calls it directly, so it has to be set first.
     */
    public LastRideHorizontaAdapter lastRideHorizontaAdapter;
    // passed to the horizontal last rides adapter
    Context mContext;
    // MyRidesFragment instance
    Fragment fragment;





    /**
     * items is held by reference, so the fragment can change it and then notify this adapter.
     */
    public MyRidesAdapter(Fragment fragment, ArrayList<MyRidesAdapter.Item> items, Context mContext) {
        this.items = items;
        this.mContext = mContext;
        this.fragment = fragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                           int viewType) {

        if (viewType == TYPE_ROW_RIDE) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ride, parent, false);

            return new MyViewHolder(view, viewType);

        }

        else if (viewType == TYPE_SECTION) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_ride, parent, false);

            return new MyViewHolder(view, viewType);

        }



        else if (viewType == TYPE_ROW_STATS) {

            View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ride_stats, parent, false);

            return new MyViewHolder(view, viewType);

        }

        // the last rides row gets its own view holder for every request
        else {

            // Every request inflates a new row, since RecyclerView may hold several at once.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_3_ride, parent, false);

            vhLastRides = new MyViewHolder(view, viewType);
            return vhLastRides;

        }

    }

    @Override
    public void onViewRecycled(MyRidesAdapter.MyViewHolder holder) {
        super.onViewRecycled(holder);
    }

/**
 * Only the inner cards are rebound, which redraws each map whose GoogleMap is already ready; the
 * outer row itself is not rebound.
 */
public void reloadFirstCell() {
        // this method to refresh the images in the last rides horizontal thumbnail cell
        lastRideHorizontaAdapter.notifyDataSetChanged();
}
@Override
public void onBindViewHolder(final MyRidesAdapter.MyViewHolder holder, final int pos) {

// displaying the ride information
    if (holder.type == TYPE_ROW_RIDE) {

        // pos - 1 skips the stats header; getItemViewType chose this branch from the same entry,
        // so the cast matches it.
        RowRide rowRide = (RowRide) items.get(pos -1);
        final Ride ride = rowRide.ride;
      TextView textNameRide = holder.view.findViewById(R.id.textNameRide);
      TextView textRideDate = holder.view.findViewById(R.id.textRideDate);
      TextView textRideLength = holder.view.findViewById(R.id.textRideLength);
      TextView textRideTime = holder.view.findViewById(R.id.textRideTime);

        textNameRide.setText(ride.getName());
        textRideDate.setText(ride.getCreateTime());
        textRideLength.setText(ride.getLenghtString());
        textRideTime.setText(ride.getDurationString());
        // The listener is replaced on each bind so it captures the ride now shown in this possibly
        // recycled row.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragment instanceof MyRidesFragment)
                  ((MyRidesFragment)fragment).showDetailRide(ride, holder.view);

            }
        });
    }

// displaying the sections
    else if (holder.type == TYPE_SECTION) {

        Section section = (Section) items.get(pos -1);

    TextView txtSection = holder.view.findViewById(R.id.txtSection);
    txtSection.setText(section.name);

    }

    // stats header, opens the stats filter
    else if (holder.type == TYPE_ROW_STATS) {
        TextView txtName = holder.view.findViewById(R.id.txtName);
        // Only the txtName view, not the whole header row, takes the tap.
        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (fragment instanceof MyRidesFragment)
                ((MyRidesFragment)fragment).showFilterStats();
            }
        });



    }

    // displaying last three rides horizontal
    else  {

        Row3Ride row3Ride = (Row3Ride) items.get(pos -1);

        final RecyclerView recycleView = holder.view.findViewById(R.id.recycleView);

        // The rides are copied into the shared list rather than swapping in a new one, because the
        // inner adapter holds this exact list object.
        rides.clear();
        rides.addAll(row3Ride.lastRides);

        // Snap helper, adapter and scroll listener are attached only on a row's first bind; a second
        // snap helper on the same RecyclerView would be rejected.
        if (recycleView.getAdapter() == null) {

            // The snap helper centres one card after a fling, and the scroll listener below also
            // asks it which card is centred.
            final SnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(recycleView);

            // Rows bound later reuse the first adapter, so every last rides row shows the same
            // shared list.
            if (lastRideHorizontaAdapter == null)
                lastRideHorizontaAdapter = new LastRideHorizontaAdapter(mContext, rides);
            recycleView.setAdapter(lastRideHorizontaAdapter);


                        // The stored position lives on this outer adapter, not on the row, so all
                        // last rides rows share it.
                        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                              @Override
                         public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                 super.onScrollStateChanged(recyclerView, newState);

                                  // Read only once scrolling has settled and the snap helper has
                                  // centred a card; stopping on the third card, for example,
                                  // stores 2.
                                  if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                       View centerView = snapHelper.findSnapView(recyclerView.getLayoutManager());
                                              int pos = recyclerView.getLayoutManager().getPosition(centerView);
                                          firstHorizontalVisiblePosition = pos;
                                         }
                                    }
                              });

        }

        // Runs on every bind, the first included, so the cards show what was just copied into
        // rides.
        lastRideHorizontaAdapter.notifyDataSetChanged();

        // Restores the last settled card when the row is bound again; 0 needs no scroll because a
        // freshly bound list starts there.
        if (firstHorizontalVisiblePosition > 0)
        recycleView.scrollToPosition(firstHorizontalVisiblePosition);
    }


}

/**
 * Three items give a count of 4, with positions 1 to 3 mapping to items 0 to 2; with no items the
 * header is dropped as well and 0 is returned.
 */
@Override
public int getItemCount() {

// if there are any items, one extra cell is added at position 0 for the stats header
    if (items.size() > 0)
        return items.size() + 1;
    else return items.size();
}

// depending on the position of the cell, it determines the view to be displayed (first: stats, remaining: section, last rides row or one ride)
@Override
public int getItemViewType(int position) {

        // Position 0 is reached only while items is non-empty, since getItemCount returns 0
        // otherwise.
        if (position == 0) return TYPE_ROW_STATS;
        else {
            Item item = items.get(position-1);
              if (item instanceof Section) return TYPE_SECTION;
            else  if (item instanceof Row3Ride) return TYPE_ROW_3_RIDES;
            else return TYPE_ROW_RIDE;
        }
}


/**
 * Base type for list entries; getItemViewType tells them apart by subclass using instanceof.
 */
public static class Item {

}


public static class Section extends Item  {
    public String name;

    public Section(String name) {
        this.name = name;
    }
}


public static class RowRide extends Item {
    public Ride ride;

    public RowRide(Ride ride) {
        this.ride = ride;
    }
}

public static class Row3Ride extends Item {
    public ArrayList<Ride> lastRides;

    /**
     * Copies the given rides into a list of its own, so later changes to the caller's list do not
     * alter this row.
     */
    public Row3Ride(ArrayList<Ride> rides) {
        lastRides = new ArrayList<>();
        lastRides.addAll(rides);
    }
}


/**
 * type is fixed at creation and selects which branch of onBindViewHolder fills the holder.
 */
public static class MyViewHolder extends RecyclerView.ViewHolder {
    public View view;
    int type;

    public MyViewHolder(View v, int type) {
        super(v);
        view = v;
        this.type = type;

    }
}

// this class is to display the last rides horizontally, each with a map thumbnail
private class LastRideHorizontaAdapter extends RecyclerView.Adapter<LastRideHorizontaAdapter.MyViewHolder> {

    /**
     * This is the outer adapter's rides list itself, so refilling it there changes what this
     * adapter shows.
     */
    ArrayList<Ride> rides;
    Context context;
    /**
     * Assigned whenever any card's map becomes ready.
     */
    BitmapDescriptor iconPosition;


        public LastRideHorizontaAdapter(Context context, ArrayList<Ride> rides) {
        this.context = context;
        this.rides = rides;
    }

    @Override
    public LastRideHorizontaAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each card is 90 percent of the screen width, so 1080 pixels give a card 972 pixels wide.
        int screenWidthCells =  context.getResources().getDisplayMetrics().widthPixels;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_3_ride_item, parent, false);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (screenWidthCells*0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new MyViewHolder(view, viewType );
    }

    @Override
    public void onBindViewHolder(final LastRideHorizontaAdapter.MyViewHolder holder, int position) {
       final Ride ride = rides.get(position);

        TextView textNameRide = holder.view.findViewById(R.id.textNameRide);
        TextView textRideDate = holder.view.findViewById(R.id.textRideDate);
        TextView textRideLength = holder.view.findViewById(R.id.textRideLength);
        TextView textRideTime = holder.view.findViewById(R.id.textRideTime);
        View viewInfoDownload = holder.view.findViewById(R.id.viewInfoDownload);

        textNameRide.setText(ride.getName());
        textRideDate.setText(ride.getCreateTime());
        textRideLength.setText(ride.getLenghtString());
        textRideTime.setText(ride.getDurationString());

        // The transparent image covers the map thumbnail and settles which view handles a touch on
        // it.
        ImageView transparentImageView = holder.view.findViewById(R.id.transparent_image);

        // keeps the parent from intercepting touches while the map thumbnail is being touched
        transparentImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // DOWN and MOVE ask the parent not to intercept and return false, so the event is
                // not consumed here; UP lets the parent intercept again and consumes the event, as
                // does any other action.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.

                        holder.view.getParent().requestDisallowInterceptTouchEvent(true);
                        // Disable touch on transparent view
                        return false;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        holder.view.getParent().requestDisallowInterceptTouchEvent(false);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        holder.view.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;
                }
            }
        });

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragment instanceof MyRidesFragment)
                    ((MyRidesFragment)fragment).showDetailRide(ride, holder.view);
            }
        });

        // Stored before any map work so that onMapReady, if the map becomes ready after this bind,
        // can draw this ride.
        holder.ride = ride;
        //last ride
        if (holder.mapCurrent != null) {
            // Without a local points file the map is hidden, INVISIBLE keeping its space, and the
            // download notice is shown in its place.
            if (StoreLocalManager.existFilePointsRide(ride)){
                holder.map.setVisibility(View.VISIBLE);
                viewInfoDownload.setVisibility(View.GONE);
            }else {
                holder.map.setVisibility(View.INVISIBLE);
                viewInfoDownload.setVisibility(View.VISIBLE);
            }
            holder.loadRide();
        }



    }

    @Override
    public void onViewRecycled(MyViewHolder holder) {
        GoogleMap mapCurrent = holder.mapCurrent;
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return rides.size();
    }



        /**
         * Each card owns a MapView whose lifecycle is started in the constructor; the GoogleMap
         * arrives later through onMapReady, and loadRide draws whichever ride the holder was last
         * bound to.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {

            public View view;
            MapView map;
            int type;
            GoogleMap mapCurrent;

            Polyline totalPolyline;

            Ride ride;
            Marker marker;

            public View viewInfoDownlad;


            public MyViewHolder(View v, int type) {
                super(v);
                view = v;
                map = v.findViewById(R.id.map);
                this.viewInfoDownlad = view.findViewById(R.id.viewInfoDownload);
                // At construction mapCurrent has not been assigned yet, so the map is created,
                // resumed and asked for its GoogleMap here.
                if (mapCurrent == null) {
                    map.onCreate(null);
                    map.onResume();
                    map.getMapAsync(this);
                }

                this.type = type;
            }

            @Override
            public void onMapReady(GoogleMap googleMap) {
                MapsInitializer.initialize(context);
                iconPosition = BitmapDescriptorFactory.fromResource(R.drawable.map_pin);

                mapCurrent = googleMap;


                // The try also covers the ride load below, so a Resources.NotFoundException from
                // the style skips that load as well.
                try {
                    // ajuste le style du map
                    mapCurrent.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                    context, R.raw.style_map));

                    // ride is null when the map becomes ready before the holder's first bind; that
                    // bind then loads the ride itself, since mapCurrent is set by then.
                    if (ride != null) {
                        if (StoreLocalManager.existFilePointsRide(ride)){
                            viewInfoDownlad.setVisibility(View.GONE);
                            map.setVisibility(View.VISIBLE);
                        }else {
                            viewInfoDownlad.setVisibility(View.VISIBLE);
                            map.setVisibility(View.INVISIBLE);
                        }
                        loadRide();
                    }
                } catch (Resources.NotFoundException ignored) {
                }

            }
            // affiche le ride
            public void loadRide() {
                // The polyline's tag records which ride it draws: a holder now bound to another
                // ride drops the old path, while a rebind to the same ride keeps it and skips
                // drawing again.
                if (totalPolyline != null && totalPolyline.getTag() !=  ride) {
                    totalPolyline.remove();
                    totalPolyline = null;
                }
                if (totalPolyline == null) {
                    PolylineOptions ridePathOptions = new PolylineOptions();
                    for (Point point : ride.getPoints()) {
                        ridePathOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                    }
                    ridePathOptions.clickable(false);
                    ridePathOptions.color(context.getResources().getColor(R.color.colorAccent));
                    // The path is drawn in the accent colour, 8 pixels wide, and does not respond
                    // to taps.
                    ridePathOptions.width(8.0f);

                    totalPolyline = mapCurrent.addPolyline(ridePathOptions);
                    totalPolyline.setTag(ride);

                    // The camera goes to the ride's first point at zoom 10; a ride with no points
                    // is centred on latitude 0, longitude 0 at the same zoom.
                    if (ride.getPoints().size() > 0) {
                        Point moveCameraTo = ride.getPoints().get(0);
                        if (marker != null) marker.remove();

                        mapCurrent.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(moveCameraTo.getLatitude(), moveCameraTo.getLongitude()), 10));

                    } else {
                        mapCurrent.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 10));
                    }
                }
            }

        }

}

}
