/*
 * Draws two bar charts of nearby Wi-Fi networks, one for 2.4 GHz and one for 5 GHz, from the
 * ScanResult list passed in the intent extra "data". onCreate sets the layout and finds the
 * toolbar and both charts. onPostCreate then hands the scan list to prepareData, which turns each
 * result into a WifiScanInfo, splits them into info24 and info5 and sorts each list. loadGraphData
 * builds one single-bar data set per network, styles the target chart through initBarChart and
 * draws it. getBarColor picks each bar's colours by position, and ValueFormatter labels each bar
 * with its network's SSID.
 */
package com.draritra.toolboxchile.ui.seleccion_canal.grafica_canal;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.wifidesign.objects.WifiScanInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelGraphActivity extends AppCompatActivity {

    private Context mContext;
    private BarChart barChart24;
    private BarChart barChart5;
    /**
     * Filled by prepareData and read by loadGraphData and by the ValueFormatter instances, which
     * hold these same list objects.
     */
    private ArrayList<WifiScanInfo> info24 = new ArrayList<>();
    private ArrayList<WifiScanInfo> info5 = new ArrayList<>();
    /**
     * Tags passed to loadGraphData and initBarChart to choose the chart and whether channel labels
     * are applied.
     */
    private static String FREQ_24 = "24GHZ";
    private static String FREQ_5 = "5GHZ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_graph);
        mContext = this;

        initToolbar();

        // Must run after setContentView, since the chart views are looked up in that layout.
        initView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Without extras both charts stay empty. The chart fields are already set here because
        // onCreate has run.
        if(getIntent().getExtras() != null ){
            List<ScanResult> results = (List<ScanResult>) getIntent().getExtras().getSerializable("data");
            prepareData(results);
        }
    }

    /***
     * prepara lo datos para y los envía al grafico según
     * la frecuencia
     *
     */
    private void prepareData(List<ScanResult> info){
        int channel;
        // Each result's channel comes from Funciones.getWifiChannel applied to its frequency; the
        // SSID, frequency and level are copied unchanged.
        for (int i  = 0; i < info.size(); i++) {
            WifiScanInfo scan_info = new WifiScanInfo();
            channel = Funciones.getWifiChannel(info.get(i).frequency);
            scan_info.setChannel(channel);
            scan_info.setSsid(info.get(i).SSID);
            scan_info.setFrequency(info.get(i).frequency);
            scan_info.setLevel(info.get(i).level);
            //separa los canales de 2.4GHz (menores a 15) de los de 5GHz (mayores a 15)
            if (channel<15){
                info24.add(scan_info);
            }else{
                info5.add(scan_info);
            }
        }

        // Each band is loaded only when it has at least one network, so a band with no results
        // keeps its chart empty.
        if(info24.size() >0){
            // Sorting first matters, because both the bar colours and ValueFormatter's SSID lookup
            // go by position in the sorted list.
            Collections.sort(info24);
            loadGraphData(FREQ_24);
        }

        if (info5.size() >0){
            Collections.sort(info5);
            loadGraphData(FREQ_5);
        }
    }

    /****
     * Carga los datos en los gráficos
     *
     */
    private void loadGraphData(String freq){
        if(freq.equals(FREQ_24)){
            List<IBarDataSet> barDataSets = new ArrayList<>();
            // Each network gets its own data set holding one entry, so every bar can have its own
            // colour and value label.
            for(int i = 0; i < info24.size(); i++){
                int channel =  info24.get(i).getChannel();
                // ScanResult.level is a negative dBm value; negating it gives a positive bar
                // height, so -65 dBm draws a bar of 65 at x equal to the channel.
                int level = info24.get(i).getLevel() * -1;
                ArrayList<BarEntry> barEntries = new ArrayList<>();
                barEntries.add(new BarEntry(channel, level));
                BarDataSet barDataSet = new BarDataSet(barEntries, String.valueOf(channel));

                barDataSet.setColor(getBarColor(i, false));
                barDataSet.setBarBorderColor(getBarColor(i,true));
                barDataSet.setBarBorderWidth(2);
                barDataSet.setFormSize(15);
                barDataSet.setDrawValues(true);
                barDataSet.setValueTextSize(6);
                // The formatter receives the whole info24 list and looks up the SSID by data-set
                // index; data set i was built from element i of info24.
                barDataSet.setValueFormatter(new ValueFormatter(info24));
                barDataSets.add(barDataSet);
            }

            BarData barData = new BarData(barDataSets);
            // initBarChart sets up the axes and starts the Y animation before the data is
            // attached; invalidate then forces the redraw.
            initBarChart(barChart24, FREQ_24);
            barChart24.setData(barData);
            barChart24.invalidate();

        }else if (freq.equals(FREQ_5)){
            List<IBarDataSet> barDataSets = new ArrayList<>();
            // Only the first ten 5 GHz networks of the sorted list are drawn; any further entries
            // are left off the chart.
            for (int i = 0; i < info5.size() && i < 10; i++) {
                int channel = info5.get(i).getChannel();
                int level = info5.get(i).getLevel() * -1;
                ArrayList<BarEntry> barEntries = new ArrayList<>();
                barEntries.add(new BarEntry(channel, level));

                BarDataSet barDataSet = new BarDataSet(barEntries, String.valueOf(channel));
                barDataSet.setColor(getBarColor(i, false));
                barDataSet.setBarBorderColor(getBarColor(i,true));
                barDataSet.setBarBorderWidth(2);
                barDataSet.setFormSize(15);
                barDataSet.setDrawValues(true);
                barDataSet.setValueTextSize(6);
                barDataSet.setValueFormatter(new ValueFormatter(info5));
                barDataSets.add(barDataSet);
            }

            BarData barData = new BarData(barDataSets);
            initBarChart(barChart5, FREQ_5);
            barChart5.setData(barData);
            barChart5.invalidate();
        }
    }

    /***
     * Inicia las vistas
     */
    private void initView() {
        // The chart fields stay null until this runs, and loadGraphData draws into them.
        barChart24 = findViewById(R.id.barChart24);
        barChart5 = findViewById(R.id.barChart5);

    }

    private void initToolbar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_recomendacion_canal);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // onBackPressed closes the activity as the up action; the result of super is still
        // returned.
        return super.onSupportNavigateUp();
    }

    private void initBarChart(BarChart barChart, String frequency) {
        //hiding the grey background of the chart, default false if not set
        barChart.setDrawGridBackground(false);
        barChart.setDrawBarShadow(false);
        barChart.setDrawBorders(false);
        barChart.setDrawValueAboveBar(true);

        //remove the description label text located at the lower right corner
        Description description = new Description();
        description.setEnabled(false);
        barChart.setDescription(description);
        // Bars grow along the Y axis over 1000 ms.
        barChart.animateY(1000);
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //change the position of x-axis to the bottom
        xAxis.setGranularity(1f);
        //set the horizontal distance of the grid line
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        // Asks for up to 14 labels, matching 2.4 GHz channels 1 to 14.
        xAxis.setLabelCount(14);

        ArrayList<String> xAxisLabel = new ArrayList<>();
        if(frequency.equals(FREQ_24)){
            // IndexAxisValueFormatter turns an x value into a list index, so the blank entry at
            // index 0 makes x = 6 read "6". The 5 GHz chart gets no such list and shows plain
            // numeric x values.
            xAxisLabel.add("");
            xAxisLabel.add("1");
            xAxisLabel.add("2");
            xAxisLabel.add("3");
            xAxisLabel.add("4");
            xAxisLabel.add("5");
            xAxisLabel.add("6");
            xAxisLabel.add("7");
            xAxisLabel.add("8");
            xAxisLabel.add("9");
            xAxisLabel.add("10");
            xAxisLabel.add("11");
            xAxisLabel.add("12");
            xAxisLabel.add("13");
            xAxisLabel.add("14");
            xAxis.setValueFormatter(new IndexAxisValueFormatter(xAxisLabel));

        }


        xAxis.setTextSize(8f);

        //Y-Axis
        YAxis yAxis = barChart.getAxisLeft();
        yAxis.setDrawAxisLine(true);
        yAxis.setDrawLabels(true);
        yAxis.setDrawGridLines(true);
        yAxis.setLabelCount(10);
        yAxis.setTextSize(10);
        yAxis.setEnabled(true);

        // The right axis is configured like the left one, so both sides show the same scale.
        YAxis yAxisRight = barChart.getAxisRight();
        yAxisRight.setDrawAxisLine(true);
        yAxisRight.setDrawLabels(true);
        yAxisRight.setDrawGridLines(true);
        yAxisRight.setLabelCount(10);
        yAxisRight.setTextSize(10);
        yAxisRight.setEnabled(true);

        Legend legend = barChart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextSize(11f);
        //setting the location of legend
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        //setting how the legend is arrange
        legend.setDrawInside(false);
        //if this is set to true, then the legend will go on the graph

        legend.setEnabled(false);

        // With touch disabled, the chart cannot be zoomed, dragged or tapped.
        barChart.setTouchEnabled(false);

    }

    /***
     * Define los colores de las barras
     *
     * @param position posición del item de la lista
     * @param isBorder identifica si es el color del borde
     * @return color de la barra
     */
    private int getBarColor(int position, boolean isBorder){

        // Positions above 8 are reduced modulo 8, so position 9 reuses colour 1 and position 16
        // reuses colour 0.
        if(position > 8){
            position = position % 8;
        }
        // For positions 0 to 8, isBorder selects the plain colour resource for the border;
        // otherwise the Trans-suffixed resource of the same colour fills the bar.
        switch (position){
            case 0:
                return isBorder ? getResources().getColor(R.color.colorRed): getResources().getColor(R.color.colorRedTrans);
            case 1:
                return isBorder ? getResources().getColor(R.color.colorLightGreen): getResources().getColor(R.color.colorLightGreenTrans);
            case 2:
                return isBorder ? getResources().getColor(R.color.colorYellow): getResources().getColor(R.color.colorYellowTrans);
            case 3:
                return isBorder ? getResources().getColor(R.color.colorLightBlue): getResources().getColor(R.color.colorLightBlueTrans);
            case 4:
                return isBorder ? getResources().getColor(R.color.colorPink): getResources().getColor(R.color.colorPinkTrans);
            case 5:
                return isBorder ? getResources().getColor(R.color.colorOrange): getResources().getColor(R.color.colorOrangeTrans);
            case 6:
                return isBorder ? getResources().getColor(R.color.colorDarkGreen): getResources().getColor(R.color.colorDarkGreenTrans);
            case 7:
                return isBorder ? getResources().getColor(R.color.colorPurple): getResources().getColor(R.color.colorPurpleTrans);
            case 8:
                return isBorder ? getResources().getColor(R.color.colorBlue): getResources().getColor(R.color.colorBlueTrans);
            default:
                return isBorder ? Color.parseColor("#"+"FF")
                        : Color.parseColor("#"+"80FF"+
                        (position+10)+"B5E5");
        }
    }

    /**
     * Maps an axis value to the label at that index and returns an empty string past the end of
     * the list; the cast truncates, so 3.7 reads label 3.
     */
    public static class ValueFormatterAxis implements IAxisValueFormatter {

        ArrayList<String> mInfo;

        ValueFormatterAxis(ArrayList<String> data){
            mInfo = data;
        }
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            int position = (int)value;
            if(position < mInfo.size()){
                return  mInfo.get(position);
            }else{
                return "";
            }

        }
    }

    /***
     * Crea clase para mostrar la información en lugar de los datos generados en "component"
     * sólo serve para mostrar el SSID
     *
     */
    public static class ValueFormatter implements IValueFormatter {

        ArrayList<WifiScanInfo> mInfo;

        ValueFormatter(ArrayList<WifiScanInfo> data){
            mInfo = data;
        }
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,  ViewPortHandler viewPortHandler) {

            // dataSetIndex is the position of the data set within the BarData, which loadGraphData
            // built in the same order as mInfo, so bar i shows the SSID of network i.
            return mInfo.get(dataSetIndex).getSsid();
        }

    }

}
