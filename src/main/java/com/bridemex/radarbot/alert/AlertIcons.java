/*
 * Renders and caches the bitmaps used for radar and alert map markers and list icons. An Alert or
 * RadarEntry becomes a parameter map through buildAlertParams and buildRadarParams, then
 * getLayoutBitmap picks a layout from that map. It renders the layout with LayoutRenderer at a
 * size set by the type character, and IconBinder fills the background, foreground, radar icon and
 * speed label from the same map. One static HashMap, emptied only by clearCache, holds the bitmaps
 * from both the resource path and the layout path. Marker and drawable methods wrap the bitmap, or
 * return null when the radar or its image info is missing.
 */
package com.bridemex.radarbot.alert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.renroren.util.LayoutRenderer;
import com.renroren.util.ViewBinder;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;

import utils.common.text.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class AlertIcons
{
	/**
	 * Keys from getResourceBitmap and buildCacheKey share this map, which keeps growing until
	 * clearCache is called.
	 */
	private static Map<String, Bitmap> bitmapCache = new HashMap<>();

	public static void clearCache()
    {
		bitmapCache.clear();
	}

	public static Bitmap getResourceBitmap(char type, int resId)
    {
		Context context = RadarApp.getAppContext();
		String resName = context.getResources().getResourceName(resId);
		// The key joins the type character with the full resource name, in the form
		// "package:type/entry".
		String cacheKey = type + "_" + resName;

		Bitmap bitmap = bitmapCache.get(cacheKey);
		if (bitmap == null)
		{
			// BitmapFactory.decodeResource returns null when decoding fails; a stored null still
			// misses the lookup above, so decoding is retried on the next call.
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			bitmapCache.put(cacheKey, bitmap);
		}
        return bitmap;
	}

    // region Mapas por alerta

    public static Bitmap getRadarBitmap(char type, int radarType, Map<String,Object> params)
    {
        RadarEntry radar = RadarDatabase.getInstance().getRadarByType(radarType);
        // A caller-supplied params map is filled in place, not copied.
        return getBitmapForType(type, radar, buildRadarParams(radar, params));
    }

    public static Bitmap getAlertBitmap(char type, Alert alert)
    {
        // buildAlertParams already adds the radar keys, and getRadarBitmap writes them again with
        // the same values; alert_type and speed survive because buildRadarParams leaves them
        // alone.
        return getRadarBitmap(type, alert.radarType, buildAlertParams(alert, null));
    }

	public static Bitmap getBitmapForType(char type, RadarEntry radar, Map<String, Object> params)
    {
		if (radar == null || radar.imageInfo == null) return null;
		return getLayoutBitmap(type, radar.imageInfo.name, params);
	}

	public static Bitmap getLayoutBitmap(char type, String baseName, Map<String,Object> params)
    {
		// buildCacheKey also puts "type" into params, so the layout and resource name templates
		// resolved below can use it.
		String cacheKey = buildCacheKey(type, baseName, params);
		Bitmap bitmap = bitmapCache.get(cacheKey);

		// Buscar en cache
		if (bitmap == null)
        {
			RadarApp app = RadarApp.getInstance();
			// Type 'i' renders at 45 in both dimensions and any other type at 156; size affects
			// the cache key only through the type character.
			int tamanoFoto = (type == 'i' ? 45 : 156);
			// The substituted custom_layout_name is tried first, then layout_name; if both lack a
			// layout resource, the exception below is thrown and nothing is cached.
			int layout = app.getResourceId(resolveResName("custom_layout_name", params), "layout");
			if (layout == 0) layout = app.getResourceId(resolveResName("layout_name", params), "layout");

			// Validar que sea un layout correcto
			if (layout == 0)
            {
				throw new IllegalArgumentException("Invalid layout");
			}

			// Construir el bitmap
			bitmap = LayoutRenderer.renderBitmap(app, layout, tamanoFoto, tamanoFoto, new IconBinder(params));

			// Guardarlo a cache
			bitmapCache.put(cacheKey, bitmap);
		}

		return bitmap;
	}

    /** Crea un bitmap a partir de un layout template desde parametros basicos */
    public static Bitmap getBitmapByName(char type, Map<String,Object> params)
    {
        // A missing "name" key becomes the string "null". params must be non-null and must also
        // carry a layout name for getLayoutBitmap to succeed.
        String baseName = String.valueOf(params.get("name"));
        return getLayoutBitmap(type, baseName, params);
    }

    // endregion

	// region Iconos por ResId

	public static BitmapDescriptor getMarkerIcon(char type, int resId)
    {
		Bitmap bitmap = getResourceBitmap(type, resId);
		return (bitmap != null) ? BitmapDescriptorFactory.fromBitmap(bitmap) : null;
	}

	// endregion

	// region Iconos por alerta

	public static BitmapDescriptor getMarkerIconForAlert(char type, Alert alert)
    {
        return getMarkerIconForType(type, alert.getRadarType(), buildAlertParams(alert, null));
	}

	public static BitmapDescriptor getMarkerIconForType(char type, RadarEntry radar, Map<String,Object> params)
    {
		Bitmap bitmap = getBitmapForType(type, radar, params);
        return (bitmap != null) ? BitmapDescriptorFactory.fromBitmap(bitmap) : null;
	}

	// endregion

	// region [Drawable] Dibujo para listas

	public static BitmapDrawable getDrawableForAlert(char type, Alert alert)
    {
		return getDrawableForType(type, alert.getRadarType(), buildAlertParams(alert, null));
	}

	public static BitmapDrawable getDrawableForType(char type, RadarEntry radar, Map<String,Object> params)
    {
		Bitmap bitmap = getBitmapForType(type, radar, params);
		return (bitmap != null) ? new BitmapDrawable(RadarApp.getAppContext().getResources(), bitmap) : null;		
	}

    /** Crea un drawable desde un bitmap creado por {@link #getBitmapByName(char,Map)} */
    public static BitmapDrawable getDrawableByName(char type, Map<String,Object> params)
    {
        Bitmap bitmap = getBitmapByName(type, params);
        return (bitmap != null) ? new BitmapDrawable(RadarApp.getAppContext().getResources(), bitmap ) : null;
    }

	// endregion

    public static Map<String,Object> buildAlertParams(Alert alert, Map<String,Object> params)
    {
        // Cargar parametros del radar
        params = buildRadarParams(alert.getRadarType(), params);

        // These are added after the radar keys so IconBinder can show the alert's own speed.
        params.put("alert_type", alert.alertType);
        params.put("speed", alert.speed);

        return params;
    }

    public static Map<String,Object> buildRadarParams(RadarEntry radar, Map<String, Object> params)
    {
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        // A missing radar or image info adds no keys, and getBitmapForType then yields null.
        if (radar == null || radar.imageInfo == null) return params;

        // Parametros para plantillas
        params.put("radar_type", radar.typeId);

        // Nombre base del radar
        params.put("name", radar.imageInfo.name);

        // Layout custom
        params.put("layout_name", radar.imageInfo.layout);
        params.put("custom_layout_name", radar.imageInfo.customLayout);

        // Parametros de layout opcionales
        params.put("background_res_name", radar.imageInfo.background);
        params.put("foreground_res_name", radar.imageInfo.foreground);
        params.put("icon_res_name", radar.imageInfo.icon);
        params.put("no_speed_text", radar.imageInfo.noSpeedText);
        
        return params;
    }

    public static String buildCacheKey(char type, String baseName, Map<String,Object> params)
    {
        // This adds "type", as a Character, to the caller's map. The key is baseName with
        // variables replaced, so icons share a cache entry unless baseName references a value that
        // differs, such as type or speed.
        params.put("type", type);//type changes result

        return StringUtils.replaceVariables(baseName, params);
    }

    /** Busca un parametro y le aplica sustitucion de variables */
    private static String resolveResName(String key, Map<String, Object> params)
    {
        if (params == null) return null;
        // The value must be a String or null; any other type throws ClassCastException.
        String result = (String)params.get(key);
        return StringUtils.replaceVariables(result, params);
    }

    /**
     * Fills the views of a freshly rendered layout from the parameter map; views missing from the
     * layout are skipped.
     */
    public static class IconBinder implements ViewBinder
    {
        final Map<String,Object> params;
        public IconBinder(Map<String,Object> params)
        {
            this.params = params;
        }

        private void setIconImage(View contentView, int id, int iconRes)
        {
            ImageView image = contentView.findViewById(id);
            if (image != null)
            {
                // Resource ID 0 means no drawable was found, so the view is hidden and its image
                // cleared.
                if (iconRes != 0)
                {
                    image.setVisibility(View.VISIBLE);
                    image.setImageResource(iconRes);
                }
                else
                {
                    image.setVisibility(View.GONE);
                    image.setImageBitmap(null);
                }
            }
        }

        private void setLabelText(View contentView, int id, String text)
        {
            TextView textView = contentView.findViewById(id);
            if (textView != null)
            {
                textView.setText(text);
                // A null text hides the label rather than showing an empty one.
                textView.setVisibility( text != null ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void bindView(View contentView)
        {
            // Resolucion de iconos
            RadarApp app = RadarApp.getInstance();

            // Each image view's drawable name is resolved from params with variables replaced,
            // then looked up as a drawable resource.
            this.setIconImage(contentView, R.id.icon_background, app.getResourceId(resolveResName("background_res_name", params), "drawable"));
            this.setIconImage(contentView, R.id.icon_foreground, app.getResourceId(resolveResName("foreground_res_name", params), "drawable"));
            this.setIconImage(contentView, R.id.icon_radar, app.getResourceId(resolveResName("icon_res_name", params), "drawable"));
            
            // Resolucion de velocidad
            int speed = params.containsKey("speed") ? (Integer) params.get("speed") : 0;
            // Speed 80 shows "80"; when speed is absent or 0, the radar's no_speed_text is shown
            // instead, or the label is hidden if that resolves to null.
            setLabelText(contentView, R.id.text_speed, speed != 0 ? String.valueOf(speed) : resolveResName("no_speed_text", params));
        }
    }
}
