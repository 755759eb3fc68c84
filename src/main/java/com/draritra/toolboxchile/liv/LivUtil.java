/*
 * Chooses the screen fragment for one LivResponse step by comparing its tipo_content_formid string
 * against fixed codes. Every candidate fragment is built from the same Bundle, which carries the
 * whole response under the key "LivResponse".
 */
package com.draritra.toolboxchile.liv;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.ui.heat_map.HeatMapFragment;
import com.draritra.toolboxchile.ui.heat_map_tutorial.HeatMapTutorialFragment;
import com.draritra.toolboxchile.ui.heatmap_plant.HeatmapPlantFragment;
import com.draritra.toolboxchile.ui.liv.instruction.InstructionsFragment;
import com.draritra.toolboxchile.ui.seleccion_canal.SeleccionCanalFragment;
import com.draritra.toolboxchile.ui.speed_test.SpeedTestFragment;

public class LivUtil {

    public static Fragment getLivFragment (LivResponse livResponse){
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        bundle.putSerializable("LivResponse", livResponse);
        // Default screen when the form id matches none of the codes below; this instance is still
        // created, then discarded, when a later branch matches.
        fragment = InstructionsFragment.newInstance(bundle);

        // getTipoContentFormId() must be non-null here, since calling equals on null throws
        // NullPointerException.
        if (livResponse.getTipoContentFormId().equals("100")){
            fragment = SeleccionCanalFragment.newInstance(bundle);
        }else if (livResponse.getTipoContentFormId().equals("101")){
            fragment = HeatMapTutorialFragment.newInstance(bundle);
        }else if (livResponse.getTipoContentFormId().equals("102")){
            String nameFloor = "piso";


            try { // TipoContent
                if (livResponse.getTipoContent().equals("1")){
                    nameFloor = "piso 1";
                }else {
                    // Any other integer n is shown as n - 1, so "4" gives "piso 3". A null or
                    // non-numeric value throws, is swallowed, and leaves the plain "piso" label.
                    int floorNumber = Integer.parseInt(livResponse.getTipoContent()) - 1;
                    nameFloor = "piso " + (floorNumber);
                }
            }catch (Exception ignore){
            }

            // These extras are added only for form "102", but they land in the shared bundle
            // already held by the discarded default fragment.
            bundle.putString("name", nameFloor);
            bundle.putBoolean("resetData", false);
            fragment = HeatMapFragment.newInstance(bundle);
        }else if (livResponse.getTipoContentFormId().equals("103")){
            fragment = SpeedTestFragment.newInstance(bundle);
        }else if (livResponse.getTipoContentFormId().equals("105")){
            fragment = HeatmapPlantFragment.newInstance(bundle);
        }

        return fragment;
    }
}
