/*
 * Shows one stored ride in detail: onCreate reads the ride from the local database by the id in
 * the intent extras and fills the summary texts, and onMapReady then loads the points, chart,
 * coloured route and seek bar. The shared points list ties the views together. Seek bar progress
 * is an index into it, chart entries carry their Point, and map taps are turned into a point index
 * and passed to the seek bar. A switch recolours the route and legend between speed and roll
 * zones. A popup menu offers a share image, GPX export and ride deletion, and other handlers add,
 * download or delete the ride photo and fetch elevation. Edits to the motorcycle model and
 * description are saved in onDestroy unless the ride was deleted.
 */
package it.syneno.app;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import backend.ApiRequest;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.PolyUtil;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;
import com.suke.widget.SwitchButton;

import entities.Point;
import entities.Ride;
import entities.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import supportUI.ColoredPolylineRollTileOverlay;
import supportUI.ColoredPolylineVelocityTileOverlay;
import supportUI.MyAxisValueFormatter;
import supportUI.MyAxisXValueFormatter;
import supportUI.MyDialog;
import supportUI.MyMarkerView;
import supportUI.PolylineSupport;
import supportUI.TextField;

import tools.PrintLog;
import tools.Utils;
import tools.intents.IntentsParameters;
import tools.manager.SessionManager;
import tools.manager.StoreLocalManager;

public class MyRideDetailActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnPolylineClickListener, OnChartValueSelectedListener {

    TextView textName, textRideDate, textRideLength, textRideTime, textSpeed, textAverageSpeed, textMinAltitude, textMaxAltitude, textActualRidingTime;
    CardView cardDownloadElevation;

    TextView textPointSpeed, textPointAltitude, textPointTime;
    TextView textLegendVal1, textLegendVal2, textLegendVal3, textLegendVal4;
    TextField txtFieldMotorcycle, txtFieldDescription;
    /**
     * Set by setData the first time it creates the chart dataset. highlightValueChart does nothing
     * while it is null, which is the case when the ride has no elevation or fewer than two points.
     */
    ILineDataSet setDataChart;

    TextView textRideLengthShare, textRideTimeShare, textMaxAltitudeShare;
    ConstraintLayout contentShareView, contentInfoShare;
    AppCompatImageView imageRide;
    TextView textNoAltitudeData;
    RelativeLayout viewSwitcher;

    private GoogleMap mMap;

    SwitchButton switchButton;
    LottieAnimationView lottieAnimationView;

    LineChart chart;
    AppCompatSeekBar seekBar;

    /**
     * Working copy of the ride's points, refilled by showPoints. The tile providers read this same
     * list through their point collection, seek bar progress indexes into it, and drawLine and
     * both map-tap passes walk it in order.
     */
    ArrayList<Point> points = new ArrayList<>();
    Ride ride;
    User user;
    Marker position;
    /**
     * Full route drawn in a transparent colour and used only for hit testing of map taps. It is
     * created once, 200 ms after the first drawLine call that finds the map ready.
     */
    Polyline totalPolyline;
    /**
     * Route split into runs of points that share a colour zone, rebuilt by each drawLine. The runs
     * are kept as options and are not added to the map here; the visible colours come from the
     * tile overlay.
     */
    ArrayList<PolylineOptions> polylineRange = new ArrayList<>();
    /**
     * Current coloured route overlay. drawLine removes it before adding a new one, so each redraw
     * replaces it.
     */
    TileOverlay tileOverlay;

    BitmapDescriptor iconPosition;

    /**
     * Zone widths for drawLine. A point's zone is speed / 50 or |roll| / 10, truncated to an int,
     * so a speed of 120 falls in zone 2 and a roll of 35 in zone 3.
     */
    double velocityRange = 50;
    double rollRange = 10;
    float polylineWidth = 8;

    Context context;
    /**
     * Holds whichever two-button dialog is on screen. Ride delete, photo delete and elevation
     * download each replace it before showing it, and their button listeners dismiss it through
     * this field.
     */
    MyDialog dialog2Buttons;
    MyDialog dialogLoading;
    MyDialog dialogAddPhoto;
    ScrollView mainScrollView;
    Bitmap bitmap;
    Canvas canvas;
    /**
     * True from the start of a switch animation until its end, so a quick second toggle cancels
     * the running animation before starting the new one.
     */
    boolean inAnimation = false;
    /**
     * Set once the server has deleted the ride record. It stops saveifUpdatedRide from writing the
     * ride back when the screen is destroyed.
     */
    boolean rideDeleted = false;
    boolean sampling = false;
    /**
     * Flipped only by switchShareMoode. onClickLeftButton reads it so that the back button first
     * leaves share mode.
     */
    boolean inShare = false;
    PowerMenu powerMenu;
    MyMarkerView mv;
    View viewLegend;

    /**
     * Builds the screen in a fixed order. The ride must be read before any view is filled, because
     * every later method uses it directly, so the extras and a matching stored ride are
     * preconditions. The map is requested asynchronously, so points, route, chart and seek bar
     * setup wait for onMapReady. The legend starts in speed mode, and the photo is loaded or
     * fetched last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ride_detail_v2);


        if (SessionManager.getInstance(this).selectedTechAir != null) {
            ((TextView) findViewById(R.id.subTitle)).setText(SessionManager.getInstance(this).selectedTechAir.getName());
        }

        context = this;

        String rideId = getIntent().getExtras().getString(IntentsParameters.Extra.EXTRA_KEY_RIDE);
        ride = SessionManager.getInstance(context).db.rideDao().getSessionRide(rideId);

        user = SessionManager.getInstance(context).currentUser;

        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Initialises the maps library so BitmapDescriptorFactory can build the pin icon on the
        // next line before the map itself is ready.
        MapsInitializer.initialize(this);

        iconPosition = BitmapDescriptorFactory.fromResource(R.drawable.map_pin);


        chart = findViewById(R.id.chart);
        // An empty text keeps the chart blank instead of showing its default message when setData
        // never runs.
        chart.setNoDataText("");

        textPointSpeed = findViewById(R.id.textPointSpeed);
        textPointAltitude = findViewById(R.id.textPointAltitude);
        textPointTime = findViewById(R.id.textPointDuration);
        textActualRidingTime = findViewById(R.id.textActualRidingTime);

        seekBar = findViewById(R.id.seekBar);

        textSpeed = findViewById(R.id.textSpeed);
        textAverageSpeed = findViewById(R.id.textAvarageSpeed);
        switchButton = findViewById(R.id.switch_button);
        lottieAnimationView = findViewById(R.id.animationSwitch);

        textName = findViewById(R.id.textNameRide);
        textRideDate = findViewById(R.id.textRideDate);
        textRideLength = findViewById(R.id.textRideLength);
        textRideTime = findViewById(R.id.textRideTime);
        textMaxAltitude = findViewById(R.id.textMxAltitude);
        textMinAltitude = findViewById(R.id.textMinAltitude);

        textLegendVal1 = findViewById(R.id.legendVal1);
        textLegendVal2 = findViewById(R.id.legendVal2);
        textLegendVal3 = findViewById(R.id.legendVal3);
        textLegendVal4 = findViewById(R.id.legendVal4);

        txtFieldMotorcycle = findViewById(R.id.txtFieldMotorcycle);
        txtFieldDescription = findViewById(R.id.txtFieldDescription);

        cardDownloadElevation = findViewById(R.id.cardDownloadElevation);

        viewLegend = findViewById(R.id.viewLegend);
        viewSwitcher = findViewById(R.id.viewSwitcherPhoto);

        imageRide = findViewById(R.id.imgRide);

        textMaxAltitudeShare = findViewById(R.id.textMaxAltitudeShare);

        textRideLengthShare = findViewById(R.id.textRideLengthShare);
        textRideTimeShare = findViewById(R.id.textDurationShare);

        contentShareView = findViewById(R.id.contentShare);
        contentInfoShare = findViewById(R.id.contentInfoShare);

        textNoAltitudeData = findViewById(R.id.textNoAltitudeData);

        textName.setText(ride.getName());
        textRideDate.setText(ride.getCreateTime());
        textRideLength.setText(ride.getLenghtString());
        textRideTime.setText(ride.getDurationString());

        textActualRidingTime.setText(ride.getActualRidingTime());
        textMinAltitude.setText("");
        textMaxAltitude.setText("");
        // The average speed follows the user's unit setting. Min and max altitude start empty and
        // are filled by showPoints once the map is ready.
        textAverageSpeed.setText(ride.getAverageSpeed(user.getUnitOfMeasurement()));

        txtFieldMotorcycle.editText.setText(ride.getMotorcycleModel());
        txtFieldDescription.editText.setText(ride.getDescription());

        textRideTimeShare.setText(ride.getDurationString());
        textRideLengthShare.setText(ride.getLenghtString());

        mainScrollView = findViewById(R.id.scrollView);

        // Lets the map over the transparent image receive gestures instead of the scroll view
        findViewById(R.id.transparent_image).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                // DOWN and MOVE stop the scroll view from intercepting and return false, so the
                // event still reaches the map below. UP lets the scroll view intercept again and
                // consumes the event.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_UP:
                        mainScrollView.requestDisallowInterceptTouchEvent(false);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;
                }

            }
        });

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, final boolean isChecked) {
                // A toggle made during the switch animation restarts it in the new direction. The
                // legend changes when the animation ends, but the map recolouring starts at once.
                if (inAnimation) {
                    lottieAnimationView.cancelAnimation();
                }

                // Speed 1 plays the switch animation forward into roll mode and -1 plays it
                // backward into speed mode.
                lottieAnimationView.setSpeed(isChecked ? 1 : -1);
                lottieAnimationView.playAnimation();
                inAnimation = true;


                lottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        inAnimation = false;
                        if (isChecked) {
                            textSpeed.setTextColor(getResources().getColor(R.color.colorTextGray));
                            setRangeValueRoll();
                        } else {
                            textSpeed.setTextColor(getResources().getColor(R.color.colorAccent));
                            setRangeValueSpeed();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });


                // drawLine reads switchButton.isChecked() itself when its delayed work runs, so
                // the route colours change without waiting for the animation to finish.
                drawLine();

            }
        });

        bitmap = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        // Loading dialog shared with the GPX export, shown in TaskExportGPX.onPreExecute and
        // dismissed in onPostExecute.
        dialogLoading = new MyDialog(this, R.layout.dialog_loading, null);

        setRangeValueSpeed();
        loadPhoto();

    }

    /**
     * Fills the four legend labels with speed bands from the Ride range constants, in km/h or mph
     * according to the user's unit. Each band starts one above the previous upper bound, and only
     * the last label carries the unit. With bounds of 50, 90 and 130, for example, the labels read
     * 0-50, 51-90, 91-130 and >130 km/h.
     */
    private void setRangeValueSpeed() {

        String measure = " km/h";
        int valueEa = Ride.RangeKm.urban;
        int valueEb = Ride.RangeKm.secondary;
        int valueEc = Ride.RangeKm.main;

        if (user.getUnitOfMeasurement() == User.UnitOfMeasurement.miles) {
            measure = " mph";
            valueEa = Ride.RangeMiles.urban;
            valueEb = Ride.RangeMiles.secondary;
            valueEc = Ride.RangeMiles.main;
        }

        String[] values = {String.format("0-%d", valueEa),
                String.format("%d-%d", valueEa + 1, valueEb),
                String.format("%d-%d", valueEb + 1, valueEc),
                String.format(">%d".concat(measure), valueEc)
        };

        textLegendVal1.setText(values[0]);
        textLegendVal2.setText(values[1]);
        textLegendVal3.setText(values[2]);
        textLegendVal4.setText(values[3]);
    }

    /**
     * Roll bands are fixed strings in steps of 10, the same width as rollRange. No unit is added.
     */
    private void setRangeValueRoll() {

        String[] values = {"0-10", "11-20", "21-30", ">30"};

        textLegendVal1.setText(values[0]);
        textLegendVal2.setText(values[1]);
        textLegendVal3.setText(values[2]);
        textLegendVal4.setText(values[3]);

    }

    /**
     * Runs once the map fragment delivers its map, and everything that needs mMap starts here.
     * Points and chart load and the route is drawn. Then the tap and seek bar listeners are
     * attached, and the marker is placed on the first point at zoom 12.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Caps zooming in at 16.5, for the user's gestures and for the camera moves made by the
        // seek bar and tap handlers alike.
        googleMap.setMaxZoomPreference(16.50f);
        // If the style resource is missing, the map keeps its default look and the screen carries
        // on.
        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_map));
        } catch (Resources.NotFoundException e) {
        }

        loadPointsRide();

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng point) {

                // Taps more than 20 metres from the route, measured geodesically along its
                // segments, are ignored.
                boolean isTap = PolyUtil.isLocationOnPath(point, totalPolyline.getPoints(), true, 20);
                if (!isTap) {
                    return;
                }

                updateViewFromValueOnMap(point);

            }
        });

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {

            private float currentZoom = -1;

            @Override
            public void onCameraMove() {
                if (mMap.getCameraPosition().zoom != currentZoom) {
                    currentZoom = mMap.getCameraPosition().zoom;
                }

            }
        });


        // Progress runs from 0 to the last point index. showPoints has already set the same
        // maximum.
        seekBar.setMax(points.size() - 1);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, whether from the user or from code, moves the marker and
                // updates the texts. Only a user drag also highlights the chart, so a progress
                // change that the chart itself made through onValueSelected is not sent back to
                // the chart.
                updateViewFromValueOnSeekBar(progress);

                if (fromUser) {
                    highlightValueChart(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the scroll view from taking over a drag on the seek bar.
                seekBar.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Creates the marker on the first point. It is the first call, so the zoom is 12.
        updateViewFromValueOnSeekBar(0);
    }

    /**
     * Shows the download-elevation card and the no-altitude text only when the ride lacks
     * elevation, then reloads the points, chart and route. It runs from onMapReady and again after
     * every elevation download attempt, whether the download succeeded or not.
     */
    public void loadPointsRide() {

        cardDownloadElevation.setVisibility(ride.haveElevation() ? View.GONE : View.VISIBLE);
        textNoAltitudeData.setVisibility(ride.haveElevation() ? View.GONE : View.VISIBLE);
        showPoints();

    }

    /**
     * Asks the server for elevations of the ride's points when the network is available. On
     * success, the points file and log file are uploaded with no callbacks before the screen
     * reloads. On an error, or when offline, the screen simply reloads from the current ride.
     */
    private void downloadElevation() {
        if (Utils.isNetworkAvailable()) {
            ApiRequest.getElevationPoints(context, ride, true, new ApiRequest.Response() {
                @Override
                public void onComplete(Object object) {
                    ApiRequest.uploadFilePointsRide(context, ride, false, null);
                    ApiRequest.uploadFileLogRide(context, ride, false, null);

                    loadPointsRide();
                }

                @Override
                public void onError(Object object) {
                    loadPointsRide();
                }
            });
        } else {
            loadPointsRide();
        }
    }

    /**
     * Copies the ride's points into the shared list before initChart and drawLine, since both read
     * it, then sets the seek bar range and the altitude texts, including the one on the share
     * panel.
     */
    private void showPoints() {
        points.clear();
        points.addAll(ride.getPoints());

        initChart();
        drawLine();
        seekBar.setMax(points.size() - 1);

        textMinAltitude.setText(ride.getMinElevation());
        textMaxAltitude.setText(ride.getMaxElevation());

        textMaxAltitudeShare.setText(ride.getMaxElevation());
    }

    /**
     * Redraws the coloured route and returns at once until the map is ready. The work runs in
     * main-thread posts delayed by 200 ms, so the points and the switch state are read when a post
     * runs, not when drawLine is called.
     */
    private void drawLine() {

        if (mMap == null) {
            return;
        }

        // The transparent full route is created only while totalPolyline is still null. Later
        // calls keep the existing one for tap testing.
        if (totalPolyline == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    for (Point p : points) {
                        polylineOptions.add(new LatLng(p.getLatitude(), p.getLongitude()));
                    }
                    polylineOptions.clickable(false);
                    polylineOptions.color(getResources().getColor(R.color.colorTrasparent));
                    polylineOptions.width(polylineWidth);

                    totalPolyline = mMap.addPolyline(polylineOptions);
                }
            }, 200);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Walks the points and starts a new run at each zone change. lengthMax holds the
                // previous point's zone and starts at 0, so the first run is green. With speeds of
                // 20, 40, 60 and 80 the zones are 0, 0, 1 and 1. Points 0 and 1 fill the green
                // run; at point 2 that run is stored, and a new accent-coloured run opens at point
                // 1's position followed by point 2.
                polylineRange.clear();

                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.clickable(false);
                polylineOptions.color(getResources().getColor(R.color.colorBatteryGreen));
                polylineOptions.width(polylineWidth);


                double lengthMax = 0;
                for (int i = 0; i < points.size(); i++) {
                    Point p = points.get(i);

                    int zone = -1;

                    double docublePoint = 0;

                    if (!switchButton.isChecked()) {
                        docublePoint = p.getSpeed();
                        // Truncating division gives the zone: a speed of 99 gives 1 and 100 gives
                        // 2. Zones of 4 or more fall through to blue below.
                        zone = (int) (docublePoint / velocityRange);
                    } else {
                        // Roll is taken as an absolute value, so leans of the same size to the
                        // left and to the right share a zone.
                        docublePoint = Math.abs(p.getRoll());
                        zone = (int) (docublePoint / rollRange);
                    }


                    if (zone == lengthMax) {
                        polylineOptions.add(new LatLng(p.getLatitude(), p.getLongitude()));
                    } else {
                        polylineRange.add(polylineOptions);

                        // Each new run begins with the last position of the previous run, so
                        // neighbouring coloured pieces join without a gap.
                        if (polylineOptions.getPoints().size() > 0) {
                            LatLng lastLatLng = polylineOptions.getPoints().get(polylineOptions.getPoints().size() - 1);
                            polylineOptions = new PolylineOptions();
                            polylineOptions.clickable(false);
                            polylineOptions.width(polylineWidth);
                            polylineOptions.add(lastLatLng);
                            polylineOptions.geodesic(true);
                            polylineOptions.add(new LatLng(p.getLatitude(), p.getLongitude()));

                            if (zone == 0) {
                                polylineOptions.color(getResources().getColor(R.color.colorBatteryGreen));
                            } else
                            if (zone == 1) {
                                polylineOptions.color(getResources().getColor(R.color.colorAccent));
                            } else
                            if (zone == 2) {
                                polylineOptions.color(getResources().getColor(R.color.colorBatteryOrange));
                            } else
                            if (zone == 3) {
                                polylineOptions.color(getResources().getColor(R.color.colorBatteryRed));
                            } else {
                                polylineOptions.color(Color.BLUE);
                            }
                        }


                    }
                    lengthMax = zone;

                }

                // The old overlay is removed first, so toggling between modes never stacks two
                // overlays.
                if (tileOverlay != null) {
                    tileOverlay.remove();
                }

                TileProvider tileProvider;

                // The tile provider is chosen from the switch state when the post runs. Both
                // providers draw from the shared points list, not from a copy.
                if (!switchButton.isChecked()) {

                    tileProvider = new ColoredPolylineVelocityTileOverlay(MyRideDetailActivity.this, new PolylineSupport.PointCollection() {
                        @Override
                        public List getPoints() {
                            return points;
                        }
                    });

                } else {

                    tileProvider = new ColoredPolylineRollTileOverlay(MyRideDetailActivity.this, new PolylineSupport.PointCollection() {
                        @Override
                        public List getPoints() {
                            return points;
                        }
                    });
                }

                tileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

            }
        }, 200);
    }

    @Override
    public void onPolylineClick(Polyline polyline) {

    }


    /**
     * Moves the position marker to point number value, shows that point's speed, elevation and
     * time, and centres the camera on it. Values past the end of the list are ignored. The first
     * call creates the marker and uses zoom 12; later calls keep whatever zoom the user has set.
     */
    private void updateViewFromValueOnSeekBar(int value) {

        if (value < points.size()) {

            Point p = points.get(value);


            float zoomLevel = 12.0f;


            if (position == null) {
                position = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(p.getLatitude(), p.getLongitude()))
                        .title("")
                        .snippet("")
                        .anchor(0.5f, 0.5f)
                        .icon(iconPosition));
            } else {
                zoomLevel = mMap.getCameraPosition().zoom;
            }


            position.setPosition(new LatLng(p.getLatitude(), p.getLongitude()));
            textPointSpeed.setText(p.getSpeedWithUnitOfMeasurement(user.getUnitOfMeasurement()));
            textPointAltitude.setText(p.getElevationString());
            // The time text is computed against the first point. The ride's start and last times,
            // and whether this is the first or the last point, are passed in as well.
            textPointTime.setText(p.getTimeFromOtherPoint(points.get(0), ride.getTimeStart(), ride.getTimeLast(), value == 0, value == points.size() - 1));

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(p.getLatitude(), p.getLongitude()), zoomLevel));
        }


    }

    /**
     * Maps a tap on the route to a ride point. The first pass takes the first point, in ride
     * order, within 3 metres of the tap; failing that, a second pass takes the nearest point
     * overall. Either way the speed text updates and the seek bar is set to the point's index.
     * When the value changes, that runs onProgressChanged, which moves the marker onto the point
     * and fills elevation and time, and the camera is then centred on the tap. Any exception is
     * reported through PrintLog's alert dialog.
     */
    private void updateViewFromValueOnMap(LatLng latLng) {

        try {

            Location ptPress = new Location("");
            ptPress.setLatitude(latLng.latitude);
            ptPress.setLongitude(latLng.longitude);
            for (Point p : points) {

                Location ptRide = new Location("");
                ptRide.setLatitude(p.getLatitude());
                ptRide.setLongitude(p.getLongitude());

                // Location.distanceTo gives metres, so a hit within 3 metres counts as exact.
                if (ptPress.distanceTo(ptRide) <= 3) {

                    float zoomLevel = 12.0f;
                    if (position == null) {
                        position = mMap.addMarker(new MarkerOptions().title("").snippet("").icon(iconPosition).anchor(0.5f, 0.5f));
                    } else {
                        zoomLevel = mMap.getCameraPosition().zoom;
                    }

                    position.setPosition(getNearestPointOnPolyline(latLng));
                    textPointSpeed.setText(p.getSpeedWithUnitOfMeasurement(user.getUnitOfMeasurement()));

                    // The point's own index is used as the seek bar position, so it must equal the
                    // point's place in points.
                    seekBar.setProgress(p.getIndex());
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(latLng.latitude, latLng.longitude),
                            zoomLevel));
                    return;
                }
            }

            Point nearsetPoint = null;
            // The search starts at Integer.MAX_VALUE metres, so any non-empty list yields a
            // nearest point. With no points, nothing is updated.
            float length = Integer.MAX_VALUE;

            for (Point p : points) {
                Location ptMyRide = new Location("");
                ptMyRide.setLatitude(p.getLatitude());
                ptMyRide.setLongitude(p.getLongitude());


                float distance = ptPress.distanceTo(ptMyRide);

                if (distance < length) {
                    length = distance;
                    nearsetPoint = p;
                }
            }

            Point prevPoint = null;
            Point nextPoint = null;

            if (nearsetPoint != null) {

                if (nearsetPoint.getIndex() == points.size() - 1) {
                    if (points.size() > 1) {
                        prevPoint = points.get(nearsetPoint.getIndex() - 1);
                        nextPoint = points.get(nearsetPoint.getIndex() - 1);
                    } else {
                        prevPoint = nearsetPoint;
                        nextPoint = nearsetPoint;
                    }
                } else {

                    if (points.size() <= nearsetPoint.getIndex() + 1) {
                        nextPoint = points.get(nearsetPoint.getIndex() + 1);
                    } else {
                        nextPoint = nearsetPoint;
                    }


                    if (nearsetPoint.getIndex() >= 1) {
                        prevPoint = points.get(nearsetPoint.getIndex() - 1);
                    } else {
                        prevPoint = nearsetPoint;
                    }
                }


                for (PolylineOptions plRange : polylineRange) {

                    if (PolyUtil.isLocationOnPath(latLng, plRange.getPoints(), true, 10) &&
                            PolyUtil.isLocationOnPath(new LatLng(nextPoint.getLatitude(), nextPoint.getLongitude()), plRange.getPoints(), true, 10)) {
                        break;
                    } else if (PolyUtil.isLocationOnPath(latLng, plRange.getPoints(), true, 10) &&
                            PolyUtil.isLocationOnPath(new LatLng(prevPoint.getLatitude(), prevPoint.getLongitude()), plRange.getPoints(), true, 10)) {
                        break;
                    }
                }

                // Marker and zoom are handled as in the exact-hit branch, using the nearest
                // point's speed and index.
                float zoomLevel = 12.0f;
                if (position == null) {
                    position = mMap.addMarker(new MarkerOptions().title("").snippet("").icon(iconPosition).anchor(0.5f, 0.5f));
                } else {
                    zoomLevel = mMap.getCameraPosition().zoom;
                }

                position.setPosition(getNearestPointOnPolyline(latLng));
                textPointSpeed.setText(nearsetPoint.getSpeedWithUnitOfMeasurement(user.getUnitOfMeasurement()));

                seekBar.setProgress(nearsetPoint.getIndex());

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(latLng.latitude, latLng.longitude),
                        zoomLevel));


            }


        } catch (Exception ex) {
            PrintLog.showAlertDialogMessage(MyRideDetailActivity.this, "updateViewFromValueOnMap ", ex);
        }

    }


    private LatLng getNearestPointOnPolyline(LatLng position) {


        Location ptPress = new Location("");
        ptPress.setLatitude(position.latitude);
        ptPress.setLongitude(position.longitude);

        return position;

    }

    /**
     * In share mode this button only leaves share mode. Otherwise it closes the screen, and
     * onDestroy then saves any edits.
     */
    public void onClickLeftButton(View view) {
        if (inShare) {
            switchShareMoode();
            return;
        }
        onBackPressed();
    }

    /**
     * Builds a new popup menu on each call. The clicked position chooses the action: 0 enters
     * share mode, 1 exports GPX, and any other position asks for confirmation before deleting the
     * ride. The text colour is the theme's colorAccent attribute, and the menu background is the
     * disabled-text colour.
     */
    public void showMenu(View view) {

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);

        int colorContent = typedValue.data;
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);

        int colorHighLine = getResources().getColor(R.color.colorTextDisable);

        powerMenu = new PowerMenu.Builder(this)
                .addItem(new PowerMenuItem(getResources().getString(R.string.Share), false))
                .addItem(new PowerMenuItem(getResources().getString(R.string.Export_gpx), false))
                .addItem(new PowerMenuItem(getResources().getString(R.string.Delete_ride), false))
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(0f) // sets the shadow.
                .setTextColor(colorContent)
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/industry_demi.ttf"))
                .setSelectedTextColor(colorContent)
                .setMenuColor(colorHighLine)
                .setSelectedMenuColor(Color.TRANSPARENT)
                .setHeight(500)
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        powerMenu.dismiss();

                        if (position == 0) {
                            switchShareMoode();
                        } else if (position == 1) {
                            exportGPX();
                        } else {
                            MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
                            option.setTitle(context.getResources().getString(R.string.Delete_ride));
                            option.setMessage(context.getResources().getString(R.string.Do_you_want_delete_ride));

                            option.setButtonTitleCancel(context.getResources().getString(R.string.No));
                            option.setButtonTitleConfirm(context.getResources().getString(R.string.Yes));

                            option.setResTitle(R.id.dialogTitle);
                            option.setResMessage(R.id.dialogMessage);
                            option.setResButtonConfirm(R.id.dialogBtnConfirm);
                            option.setResButtonCancel(R.id.dialogBtnCancel);
                            option.setOnClickListenerCancel(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog2Buttons.dismiss();
                                }
                            });
                            option.setOnClickListenerConfirm(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Deleting needs the network. Without it, the confirm dialog
                                    // stays open and only a toast appears.
                                    if (!Utils.isNetworkAvailable()) {
                                        Toast.makeText(context, R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    dialog2Buttons.dismiss();

                                    final MyDialog loadingDialog = new MyDialog(context, R.layout.dialog_loading, null);
                                    loadingDialog.show();

                                    // The ride record is deleted first, and rideDeleted is set as
                                    // soon as that succeeds, so the edits are not saved on destroy
                                    // even if deleting the points file then fails. Both outcomes
                                    // of the file delete close the loading dialog, play the
                                    // confirmation animation and finish the screen.
                                    ApiRequest.deleteRide(context, ride, false, new ApiRequest.Response() {
                                        @Override
                                        public void onComplete(Object object) {
                                            rideDeleted = true;
                                            ApiRequest.deleteFilePointsRide(context, ride, false, new ApiRequest.Response() {
                                                @Override
                                                public void onComplete(Object object) {
                                                    loadingDialog.dismiss();

                                                    MyDialog dialogConfirm = new MyDialog(context);
                                                    dialogConfirm.option.setOnCompleteAnimation(new MyDialog.MyDialogOption.OnAnimationComplete() {
                                                        @Override
                                                        public void onComplete() {
                                                            finish();
                                                        }
                                                    });
                                                    dialogConfirm.show();
                                                }

                                                @Override
                                                public void onError(Object object) {
                                                    loadingDialog.dismiss();

                                                    MyDialog dialogConfirm = new MyDialog(context);
                                                    dialogConfirm.option.setOnCompleteAnimation(new MyDialog.MyDialogOption.OnAnimationComplete() {
                                                        @Override
                                                        public void onComplete() {
                                                            finish();
                                                        }
                                                    });
                                                    dialogConfirm.show();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(Object object) {
                                            loadingDialog.dismiss();

                                            // If the record delete fails, the screen stays open.
                                            // The error text is shown only when the error object
                                            // is an Exception.
                                            if (object instanceof Exception) {
                                                Exception ex = (Exception) object;
                                                Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });


                                }
                            });

                            dialog2Buttons = new MyDialog(context, R.layout.dialog_2_buttons, option);
                            dialog2Buttons.show();
                        }
                    }
                })
                .build();

        // The menu opens anchored to the left bottom of the view that was tapped.
        powerMenu.showAsAnchorLeftBottom(view);

    }


    /**
     * Sets up the elevation chart: styling, the marker view, touch handling, both axes and the
     * elevation range. It fills the chart only when the ride has elevation and more than one
     * point, and it runs again on every showPoints.
     */
    private void initChart() {

        chart.setBackgroundColor(Color.TRANSPARENT);

        chart.setExtraOffsets(20, 20, 40, 20);

        // no description text
        chart.getDescription().setEnabled(false);

        chart.getLegend().setEnabled(false);

        chart.setTouchEnabled(true);
        chart.setOnChartValueSelectedListener(this);

        chart.setDrawGridBackground(false);

        // The marker view draws the popup for whichever entry is highlighted.
        mv = new MyMarkerView(this, R.layout.custom_marker_view);
        mv.setChartView(chart);
        chart.setMarker(mv);

        chart.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                chart.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });

        // Same pattern as the map overlay: the scroll view stops intercepting from DOWN until UP
        // or CANCEL. Returning false in every case keeps the chart's own drag and zoom gestures
        // working.
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mainScrollView.requestDisallowInterceptTouchEvent(false);
                        return false;

                    default:
                        return false;
                }
            }
        });


        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(true);

        chart.setPinchZoom(true);

        MyAxisXValueFormatter xValueFormatter = new MyAxisXValueFormatter(ride);

        XAxis xAxis = chart.getXAxis();

        xAxis.setAxisLineColor(Color.TRANSPARENT);

        xAxis.setTypeface(ResourcesCompat.getFont(this, R.font.industry_demi));
        xAxis.setTextColor(getResources().getColor(R.color.colorChart));


        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(xValueFormatter);
        xAxis.setAxisMinimum(0f);
        // Forces five evenly spaced labels across the distance axis, starting at 0.
        xAxis.setLabelCount(5, true);

        MyAxisValueFormatter yValueFormatter = new MyAxisValueFormatter();

        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setValueFormatter(yValueFormatter);

        // Adds 15% of the elevation span above the maximum so the peak of the curve is not
        // clipped. A ride from 200 to 400 gets an axis top of 430.
        float spaceTop = (float) ((ride.getMaxElevationValue() - ride.getMinElevationValue()) * 0.15);


        leftAxis.setAxisLineColor(Color.TRANSPARENT);

        leftAxis.setTypeface(ResourcesCompat.getFont(this, R.font.industry_demi));
        leftAxis.setTextColor(getResources().getColor(R.color.colorChart));
        leftAxis.setDrawGridLines(false);

        leftAxis.setAxisMaximum(ride.getMaxElevationValue() + spaceTop);
        // The axis minimum is the ride's lowest elevation, which the fill formatter in setData
        // also uses as the bottom of the filled area.
        leftAxis.setAxisMinimum(ride.getMinElevationValue());
        leftAxis.setLabelCount(3, true);

        // Limit lines are built but never attached to an axis
        LimitLine indexLimit = new LimitLine(9f, "Index 10");
        indexLimit.setLineWidth(4f);
        indexLimit.enableDashedLine(10f, 10f, 0f);
        indexLimit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        indexLimit.setTextSize(10f);
        indexLimit.setTypeface(ResourcesCompat.getFont(this, R.font.industry_demi));

        LimitLine upperLimit = new LimitLine(150f, "Upper Limit");
        upperLimit.setLineWidth(4f);
        upperLimit.enableDashedLine(10f, 10f, 0f);
        upperLimit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        upperLimit.setTextSize(10f);
        upperLimit.setTypeface(ResourcesCompat.getFont(this, R.font.industry_demi));

        LimitLine lowerLimit = new LimitLine(-30f, "Lower Limit");
        lowerLimit.setLineWidth(4f);
        lowerLimit.enableDashedLine(10f, 10f, 0f);
        lowerLimit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        lowerLimit.setTextSize(10f);
        lowerLimit.setTypeface(ResourcesCompat.getFont(this, R.font.industry_demi));

        chart.getXAxis().setSpaceMin(50);
        chart.getAxisLeft().setSpaceTop(50);

        // Chart data is built only for rides with elevation and at least two points; otherwise the
        // chart stays blank.
        if (ride.haveElevation() && ride.getPoints().size() > 1) {
            setData();
        }
    }

    /**
     * Builds the elevation series plotted against distance from the start. Elevation is smoothed
     * in blocks of ten points by a straight line between each block's end points, and consecutive
     * blocks share their boundary point. Points whose raw elevation is Double.MIN_VALUE are left
     * out. The first call creates and styles the dataset; later calls only replace its values.
     */
    private void setData() {

        ArrayList<Entry> values = new ArrayList<>();

        ArrayList<Point> sampleelist = new ArrayList<>();
        sampleelist.addAll(points);

        int sampleOverPoint = 10;

        // The first block runs from index 0 to index 9, or to the last point when there are fewer
        // than ten.
        int lastIndex = Math.min(sampleelist.size(), sampleOverPoint) - 1;
        int firstIndex = 0;

        // Starts as a copy of the raw elevations, so block ends and blocks left unsmoothed plot
        // their raw values.
        double[] smoothed = new double[sampleelist.size()];
        for (int is = 0; is < smoothed.length; is++) {
            smoothed[is] = sampleelist.get(is).getElevation();
        }

        // Smooth the elevation linearly between the ends of each block of samples
        do {
            Point pStart = sampleelist.get(firstIndex);
            Point pEnd = sampleelist.get(lastIndex);

            double newEl = Math.abs(pEnd.getElevation() - pStart.getElevation());


            Log.i("pStart", pStart.getElevation() + "");

            // A block keeps its raw values when its ends are equal or when either end carries the
            // missing-elevation value.
            if (newEl > 0 && pStart.getElevation() != Double.MIN_VALUE && pEnd.getElevation() != Double.MIN_VALUE) {
                // The difference divided by its own absolute value is +1 for a rising block and -1
                // for a falling one.
                double sign = Math.round((pEnd.getElevation() - pStart.getElevation()) / newEl);
                // The step divides by the number of gaps in the block. For example, a block of ten
                // points from 100 to 118 gives a step of 2, so the eight inner points become 102,
                // 104 … 116.
                newEl = newEl / (lastIndex - firstIndex);


                double elevationTmp = pStart.getElevation();
                for (int ib = firstIndex + 1; ib < lastIndex; ib++) {

                    elevationTmp += sign * newEl;

                    // The smoothed value is kept apart, so the Point objects shared with points
                    // keep their own elevation.
                    smoothed[ib] = elevationTmp;
                    Log.i("p", smoothed[ib] + "");
                }
            }

            Log.i("pEnd", pEnd.getElevation() + "");
            Log.i("***", "\n\n");

            // The next block starts at the previous block's last index. With 25 points the blocks
            // are 0-9, 9-18 and 18-24; firstIndex then becomes 27 and the loop ends.
            firstIndex = firstIndex + sampleOverPoint - 1;
            lastIndex = Math.min(sampleelist.size(), lastIndex + sampleOverPoint) - 1;

        }
        while (firstIndex < sampleelist.size());

        for (int ip = 0; ip < sampleelist.size(); ip++) {
            Point p = sampleelist.get(ip);

            double value = p.getElevation();
            float gpsDistance = (float) p.getDistanceFromStart();

            // The skip test uses the raw elevation, while the plotted value is the smoothed one.
            // Skips can make the entry count smaller than points.size(), which highlightValueChart
            // checks for.
            if (value == Double.MIN_VALUE) {
                continue;
            }
            value = smoothed[ip];

            // Each entry keeps its Point as data, so a chart selection can be mapped back to a
            // point index.
            values.add(new Entry(gpsDistance, (float) value, p));

            Log.i("elevation ", value + " " + p.getLatitude() + ", " + p.getLongitude());
        }

        LineDataSet set1;

        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            // Reuse path: only the values change, and both the data and the chart are told to
            // recompute.
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            set1.notifyDataSetChanged();
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {

            // create a dataset and give it a type
            set1 = new LineDataSet(values, "DataSet 1");

            set1.setDrawIcons(false);
            set1.setColor(Color.WHITE);
            set1.setCircleColor(Color.TRANSPARENT);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setCubicIntensity(0.2f);
            set1.setDrawCircleHole(false);
            set1.setDrawValues(false);

            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15.f);
            set1.setValueTextSize(9f);

            set1.setDrawFilled(true);

            // The fill reaches down to the left axis minimum rather than to zero.
            set1.setFillFormatter(new IFillFormatter() {
                @Override
                public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                    return chart.getAxisLeft().getAxisMinimum();
                }
            });

            set1.setHighLightColor(Color.TRANSPARENT);

            set1.setFillColor(getResources().getColor(R.color.colorChart));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the data sets

            setDataChart = set1;

            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            // set data
            chart.setData(data);
            chart.animateXY(2000, 2000);

            chart.invalidate();

            chart.highlightValue(0, 0);
        }
    }

    /**
     * A chart selection drives the seek bar and marker from the Point attached to the entry.
     * setProgress reports fromUser false, so the chart is not highlighted again. The explicit
     * update also covers the case where progress does not change and no callback fires.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

        Point p = (Point) e.getData();
        seekBar.setProgress(p.getIndex());
        updateViewFromValueOnSeekBar(p.getIndex());

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * The export runs on an AsyncTask; the file creation and sharing are in TaskExportGPX.
     */
    private void exportGPX() {
        new TaskExportGPX().execute();
    }


    /**
     * Writes back the motorcycle model and description when they differ from the stored ride:
     * first to the local database, then, when online, to the server, whose result is not checked.
     */
    private void saveifUpdatedRide() {

        // A deleted ride is not written back.
        if (rideDeleted) {
            return;
        }

        String txtMotorcycle = txtFieldMotorcycle.editText.getText().toString();
        String txtDescription = txtFieldDescription.editText.getText().toString();

        // Nothing is saved when both fields equal the ride's values. A null value on the ride
        // never equals the field text, so it counts as a change.
        if (txtMotorcycle.equals(ride.getMotorcycleModel()) && txtDescription.equals(ride.getDescription())) {
            return;
        }

        ride.setMotorcycleModel(txtFieldMotorcycle.editText.getText().toString());
        ride.setDescription(txtFieldDescription.editText.getText().toString());

        SessionManager.getInstance(context).db.rideDao().inserOrUpdate(ride);
        if (Utils.isNetworkAvailable()) {
            SessionManager.getInstance(this).db.rideDao().inserOrUpdate(ride);
            ApiRequest.addOrUpdateRide(this, ride, true, new ApiRequest.Response() {
                @Override
                public void onComplete(Object object) {

                }

                @Override
                public void onError(Object object) {

                }
            });
        }

    }

    /**
     * Saving here covers every way of leaving the screen, including the finish after a delete,
     * where rideDeleted stops the save.
     */
    @Override
    protected void onDestroy() {
        saveifUpdatedRide();
        super.onDestroy();
    }

    /**
     * Highlights the chart entry that matches seek bar value sampleDistance. It does nothing when
     * no dataset exists.
     */
    private void highlightValueChart(int sampleDistance) {

        if (setDataChart == null) {
            return;
        }

        int values = setDataChart.getEntryCount();

        Entry e = null;

        // With sampling, or when setData skipped points, this picks the entry whose point index
        // equals the seek bar value, or else the closest index. An exact match ends the search early.
        if (sampling || values != points.size()) {

            int minDistance = Integer.MAX_VALUE;
            Entry eDist = null;

            for (int i = 0; i < values; i++) {

                e = setDataChart.getEntryForIndex(i);
                Point pTmp = (Point) e.getData();

                if (pTmp.getIndex() == sampleDistance) {
                    eDist = e;
                    break;
                }

                int distance = Math.abs(pTmp.getIndex() - sampleDistance);

                if (distance < minDistance) {
                    minDistance = distance;
                    eDist = e;
                }
            }

            e = eDist;

        } else {
            // Direct path: entries and points line up one to one, so the seek bar value is also
            // the entry index.
            e = setDataChart.getEntryForIndex(sampleDistance);

        }

        chart.resetTracking();

        if (e != null) {
            Point p = (Point) e.getData();

            Log.d("Point", e.getX() + " " + p.getElevation() + " " + p.getLatitude() + "," + p.getLongitude());

            // Highlights by x, the entry's distance. The false flag stops the chart from calling
            // onValueSelected, so the seek bar is not set again.
            chart.highlightValue(e.getX(), 0, false);
        }
    }

    /**
     * Offers a camera or gallery pick, and both need the network because the picked photo is
     * uploaded. The dialog's confirm button is the take-photo button and its cancel button is the
     * choose button, so the cancel listener opens the gallery and the confirm listener opens the
     * camera. Both picks are compressed by ImagePicker to about 1024 KB.
     */
    public void onClickChoosePhoto(View view) {

        if (!Utils.isNetworkAvailable()) {
            Toast.makeText(context, R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
            return;
        }

        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        option.setResButtonConfirm(R.id.dialogBtnTake);
        option.setResButtonCancel(R.id.dialogBtnChoose);
        option.setOnClickListenerCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAddPhoto.dismiss();

                ImagePicker.Companion.with(MyRideDetailActivity.this)
                        .galleryOnly()
                        .compress(1024)
                        .start();
            }
        });
        option.setOnClickListenerConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAddPhoto.dismiss();

                ImagePicker.Companion.with(MyRideDetailActivity.this)
                        .cameraOnly()
                        .compress(1024)
                        .start();
            }
        });

        dialogAddPhoto = new MyDialog(context, R.layout.dialog_choose_add_photo, option);
        // The dialog's window animation is set on the window attributes before the dialog is
        // shown.
        dialogAddPhoto.dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogAddPhoto.show();

    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the image picker is handled as a picked image. The image is saved locally
        // for the ride first, then uploaded, and the photo view refreshes only after the upload succeeds.
        if (requestCode == ImagePicker.REQUEST_CODE && resultCode == RESULT_OK) {

            Uri imageUri = data.getData();
            StoreLocalManager.saveImageRide(ride, imageUri);

            ApiRequest.uploadFileImageRide(context, ride, true, new ApiRequest.Response() {
                @Override
                public void onComplete(Object object) {
                    loadPhoto();
                }

                @Override
                public void onError(Object object) {
                    // When the upload fails, the image saved locally stays in place, but the photo
                    // view is not refreshed until loadPhoto runs again.
                    Toast.makeText(context, R.string.error_generic, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows the ride photo in switcher child 1 when a local file exists. Otherwise it shows child
     * 0, the add-photo view, and when online downloads the photo and calls itself again to display
     * it.
     */
    private void loadPhoto() {

        if (StoreLocalManager.existFileImageRide(ride)) {
            viewSwitcher.getChildAt(0).setVisibility(View.GONE);
            viewSwitcher.getChildAt(1).setVisibility(View.VISIBLE);

            // Memory and disk caching are off, so a replaced photo saved under the same file is
            // loaded again rather than served from cache.
            Glide.with(context)
                    .load(StoreLocalManager.getFileImageRide(ride))
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .transforms(new CenterCrop(), new RoundedCorners(20))
                    .into(imageRide);

        } else {

            viewSwitcher.getChildAt(1).setVisibility(View.GONE);
            viewSwitcher.getChildAt(0).setVisibility(View.VISIBLE);

            if (Utils.isNetworkAvailable()) {

                ApiRequest.downloadFileImageRide(context, ride, true, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object object) {
                        loadPhoto();
                    }

                    @Override
                    public void onError(Object object) {

                    }
                });
            }

        }

    }

    /**
     * Asks for confirmation, then deletes the photo on the server first. The local file is removed
     * and the view refreshed only after the server confirms; on a server error both copies stay
     * and nothing is shown.
     */
    public void deleteImage(View view) {

        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        option.setTitle(context.getResources().getString(R.string.Delete_photo));
        option.setMessage(context.getResources().getString(R.string.Are_you_sure_delete_photo));
        option.setButtonTitleCancel(context.getResources().getString(R.string.No));
        option.setButtonTitleConfirm(context.getResources().getString(R.string.Delete_photo));
        option.setResTitle(R.id.dialogTitle);
        option.setResMessage(R.id.dialogMessage);
        option.setResButtonConfirm(R.id.dialogBtnConfirm);
        option.setResButtonCancel(R.id.dialogBtnCancel);
        option.setOnClickListenerCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2Buttons.dismiss();
            }
        });
        option.setOnClickListenerConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2Buttons.dismiss();

                ApiRequest.deleteFileImageRide(context, ride, true, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object object) {
                        StoreLocalManager.deleteFileImageRide(ride);
                        loadPhoto();
                    }

                    @Override
                    public void onError(Object object) {

                    }
                });


            }
        });

        dialog2Buttons = new MyDialog(context, R.layout.dialog_2_buttons, option);
        dialog2Buttons.show();
    }

    /**
     * Confirmation dialog that starts downloadElevation. New points are loaded in that method's
     * callbacks.
     */
    public void onDownaloadElevation(View view) {

        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        option.setTitle(context.getResources().getString(R.string.Altitude));
        option.setMessage(context.getResources().getString(R.string.download_altitude));
        option.setButtonTitleCancel(context.getResources().getString(R.string.Cancel));
        option.setButtonTitleConfirm(context.getResources().getString(R.string.Yes));
        option.setResTitle(R.id.dialogTitle);
        option.setResMessage(R.id.dialogMessage);
        option.setResButtonConfirm(R.id.dialogBtnConfirm);
        option.setResButtonCancel(R.id.dialogBtnCancel);
        option.setOnClickListenerCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2Buttons.dismiss();
            }
        });
        option.setOnClickListenerConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2Buttons.dismiss();
                downloadElevation();
            }
        });

        dialog2Buttons = new MyDialog(context, R.layout.dialog_2_buttons, option);
        dialog2Buttons.show();

    }

    /**
     * Builds the GPX file off the main thread, then opens the system share flow for it. The shared
     * loading dialog covers the whole export.
     */
    class TaskExportGPX extends AsyncTask<Void, Void, File> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogLoading.show();
        }

        @Override
        protected File doInBackground(Void... voids) {

            File file = StoreLocalManager.createFileTempGpx(ride);
            Utils.generateGpx(file, ride);

            return file;

        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            dialogLoading.dismiss();


            // The MIME type comes from the file's extension, the text after the last dot; a name
            // ending in .gpx gives gpx.
            String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            // If no app can receive the share, the exception is caught and the screen stays as it
            // is.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // Grants the receiving app read access to the content Uri. The FileProvider
                // authority is the package name plus .provider, and it has to match the authority
                // of the provider declared for the app.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri fileprovider = FileProvider.getUriForFile(MyRideDetailActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                intent.setDataAndType(fileprovider, mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, fileprovider);
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.My_Rides) + ": " + ride.getName());
                startActivityForResult(intent, 0);
            } catch (
                    ActivityNotFoundException e) {
            }

        }
    }

    /**
     * Share mode scrolls to the top, hides the position marker and consumes every touch on the
     * scroll view so the layout stays fixed. The marker is hidden and shown only when it exists.
     */
    private void switchShareMoode() {

        if (!inShare) {
            contentShareView.setVisibility(View.VISIBLE);

            mainScrollView.scrollTo(0, 0);

            if (position != null) {
                position.setVisible(false);
            }
            mainScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

        } else {

            if (position != null) {
                position.setVisible(true);
            }

            contentShareView.setVisibility(View.GONE);
            mainScrollView.setOnTouchListener(null);
        }


        // inShare flips last, so each branch above tests the state from before this call.
        inShare = !inShare;


    }

    /**
     * Builds the share image with the ride info panel on top, the map snapshot below it and the
     * legend at the bottom. It saves the image to a file, leaves share mode and hands the file to
     * the share helper. Nothing happens before the map is ready.
     */
    public void onClickShare(View view) {
        if (mMap == null) return;
        mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot1) {

                contentInfoShare.setDrawingCacheEnabled(true);
                contentInfoShare.buildDrawingCache(true);
                // createBitmap copies the drawing cache, so the copy outlives destroyDrawingCache
                // on the next line.
                Bitmap b = Bitmap.createBitmap(contentInfoShare.getDrawingCache());
                contentInfoShare.destroyDrawingCache();


                viewLegend.setDrawingCacheEnabled(true);
                viewLegend.buildDrawingCache(true);
                Bitmap legend = Bitmap.createBitmap(viewLegend.getDrawingCache());
                viewLegend.destroyDrawingCache();

                // The nesting of the merges sets the stacking order: info first, then the
                // snapshot, then the legend.
                File file = StoreLocalManager.saveImageShare(
                        mergeBitmap(mergeBitmap(b, snapshot1), legend)
                );

                switchShareMoode();

                Utils.shareFile(context, file);

            }
        });
    }

    public void onClickCancleShare(View view) {
        switchShareMoode();
    }

    /**
     * Stacks bmp2 under bmp1 in a new bitmap as wide as bmp1 and as tall as both; a wider bmp2 is
     * cut off on the right. Both inputs are recycled, so callers must not use them afterwards. In
     * onClickShare the inner result is recycled when it is merged with the legend.
     */
    private static Bitmap mergeBitmap(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight() + bmp2.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 0, bmp1.getHeight(), null);

        bmp1.recycle();
        bmp2.recycle();

        return bmOverlay;
    }
}
