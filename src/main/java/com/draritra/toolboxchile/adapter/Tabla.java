/*
 * Builds a table inside a given TableLayout one row at a time: a header from a string-array
 * resource, then data rows from string lists. Each row is added to the layout and to the filas
 * list, and FILAS counts them. Header cells are sized by the pixel width of their text. Data cell
 * widths come from a densityDpi value read from the "MisPreferencias" preferences, and
 * agregarFilaTabla and agregarFilaTabla2 use different divisors.
 */
package com.draritra.toolboxchile.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.draritra.toolboxchile.R;

import java.util.ArrayList;

public class Tabla {
	private Activity actividad;
	private TableLayout tabla;
	private Resources rs;
	/**
	 * Only agregarCabecera sets this, to the header's length, and data rows are not checked
	 * against it.
	 */
	private int COLUMNAS;
	private int FILAS;
	private ArrayList<TableRow> filas;
	
	public Tabla(Activity actividad, TableLayout tabla) {
		this.actividad=actividad;
		this.tabla=tabla;
		rs=this.actividad.getResources();
		COLUMNAS=0;
		FILAS=0;
		filas=new ArrayList<TableRow>();
	}
	
	//Agrega la fila de cabecera de la tabla utilizando el array de string cuyo identificador se
	//pasa como parametro
	public void agregarCabecera(int ids_array){
		TableRow fila=new TableRow(actividad);
		fila.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		String[] aray= rs.getStringArray(ids_array);
		COLUMNAS=aray.length;
		for (int i = 0; i < aray.length; i++) {
			TextView celda=new TextView(actividad);
			// Each header cell is exactly as wide as its label measured at 40 px, whatever text
			// size the estilo_celda style applies afterwards.
			TableRow.LayoutParams tr_pm=new TableRow.LayoutParams(obtenerAnchoPixelesTexto(aray[i]), TableRow.LayoutParams.WRAP_CONTENT);
			celda.setText(aray[i]);
			celda.setGravity(Gravity.CENTER_HORIZONTAL);
			celda.setTextAppearance(actividad, R.style.estilo_celda);
			celda.setBackgroundResource(R.drawable.tabla_celda_cabecera);
			celda.setLayoutParams(tr_pm);
			fila.addView(celda);
		}
		tabla.addView(fila);
		filas.add(fila);
		FILAS++;
	}
	
	public void agregarFilaTabla(ArrayList<String>dato_fila) {

		TableRow.LayoutParams tr= new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);

		TableRow fila=new TableRow(actividad);
		fila.setLayoutParams(tr);
		// A missing "densityDpi" entry falls back to DENSITY_XHIGH (320).
		int densityDpi=(actividad.getSharedPreferences("MisPreferencias",Context.MODE_PRIVATE)).getInt("densityDpi", DisplayMetrics.DENSITY_XHIGH);
		
		for(int i=0;i<dato_fila.size();i++){
			TextView celda=new TextView(actividad);
			celda.setText(String.valueOf(dato_fila.get(i)));
			celda.setGravity(Gravity.CENTER_HORIZONTAL);
			celda.setTextAppearance(actividad, R.style.estilo_celda);
			// Below 320 dpi the cell width in pixels is densityDpi/2.5, so 240 gives 96. Otherwise
			// it is densityDpi/1.5, so 320 gives 213.
			celda.setLayoutParams(new TableRow.LayoutParams((densityDpi<DisplayMetrics.DENSITY_XHIGH)? ((int)(densityDpi/2.5)):((int)(densityDpi/1.5)), TableRow.LayoutParams.MATCH_PARENT));

			fila.addView(celda);
		}
		
		tabla.addView(fila);
		filas.add(fila);
		FILAS++;
	}

	public void agregarFilaTabla2(ArrayList<String>dato_fila) {

		TableRow.LayoutParams tr= new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);

		TableRow fila=new TableRow(actividad);
		fila.setLayoutParams(tr);
		int densityDpi=(actividad.getSharedPreferences("MisPreferencias",Context.MODE_PRIVATE)).getInt("densityDpi", DisplayMetrics.DENSITY_XHIGH);
		
		for(int i=0;i<dato_fila.size();i++){
			TextView celda=new TextView(actividad);
			celda.setText(String.valueOf(dato_fila.get(i)));
			celda.setGravity(Gravity.CENTER_HORIZONTAL);
			celda.setTextAppearance(actividad, R.style.estilo_celda);
			// These cells are narrower than those of agregarFilaTabla: 240 dpi gives 240/3 = 80
			// px, and 320 dpi gives 320/2 = 160 px.
			celda.setLayoutParams(new TableRow.LayoutParams((densityDpi<(DisplayMetrics.DENSITY_XHIGH) ? (densityDpi/3):(densityDpi/2)), TableRow.LayoutParams.MATCH_PARENT));

			fila.addView(celda);
		}
		
		tabla.addView(fila);
		filas.add(fila);
		FILAS++;
	}


	/**
	 * Returns the width of the text's tight bounding box at a 40 px text size, which leaves out
	 * the spacing around the glyphs.
	 */
	private int obtenerAnchoPixelesTexto(String texto) {
		  Paint p = new Paint();
		  Rect bounds = new Rect();
		  p.setTextSize(40); // in pixels
		  p.getTextBounds(texto, 0, texto.length(), bounds);
		  return bounds.width();
	}


	

}
