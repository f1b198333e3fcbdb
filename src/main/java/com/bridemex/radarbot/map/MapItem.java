package com.bridemex.radarbot.map;

import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Define la interfaz que deben cumplir los objetos para manejarse desde
 * MapMarkerManager.
 *
 */
public interface MapItem<T> {
    /** El anchor debe ser el centro del marcador. */
    final float[] CENTER_ANCHOR = {0.5f, 0.5f};

    /** El anchor debe ser el extremo inferior del marcador. */
    final float[] BOTTOM_ANCHOR = {0.5f, 1.0f};

    /**
     *
     * @return El objeto almacenado dentro del item. El mismo es devuelto cuando se
     * provoca un evento asociado al marcador.
     */
    T getItem();

    /**
     * @return El subtitulo del marcador. Puede ser nulo.
     */
    String getSnippet();

    /**
     * @return  El texto corto que aparece sobre el marcador.
     */
    String getTitle();

    /**
     *
     * @return El punto de anclaje donde el marcador toca el mapa.
     */
    float[] getAnchor();

    /**
     * @return Un icono que represente al marcador en el mapa.
     */
    BitmapDescriptor getIcon();

    /**
     *
     * @return La posición geografica donde debe aparecer el marcador.
     */
    LatLng getPosition();

    /**
     * Permite generar los callouts que se muestran cuando se pulsa sobre el marcador.
     * Si un callout no se debe mostrar, se debe retornar nulo.
     * @return Un objeto para construir el callout indicado o nulo si no se debe mostrar callout.
     */
    InfoWindowAdapter getInfoWindowAdapter();

    /**
     *
     * @return true indica que el marcador se puede pulsar.
     */
    boolean isClickable();

    /**
     * Callout builder that MapMarkerManager picks from each item. getInfoContents fills the map's
     * default callout frame, and getInfoWindow replaces the whole frame. Any returned view is
     * removed from its previous parent before being handed to the map, so one view can be reused
     * across calls. Both implementations shown return null from getInfoWindow and only build
     * contents.
     */
    interface InfoWindowAdapter {
        /**
         * Crea un view con el callout a mostrar.
         *
         * @param marker Marcador que provoca el evento.
         * @return Una vista o nulo si no se requiere mostrar el cuerpo del callout.
         */
        View getInfoContents(Marker marker);

        /**
         * Crea una view contenedora completa con el callout a mostrar.
         *
         * @param marker Marcador que provoca el evento.
         * @return Una vista o nulo.
         */
        View getInfoWindow(Marker marker);
    }
}
