/*
 * Holds the vehicle lookup data: teams by Integer id, vehicles by vehicle id and by device id, a
 * flat vehicle list, an array of device ids and a hasVehicle flag. The set and append methods for
 * the maps and list merge into the existing containers, while the update methods clear them and
 * then copy. clearCache and clearAllVehicle empty all of it except hasVehicle. The getters return
 * the live containers, so a caller's edits change the cache itself, and nothing here is
 * synchronized.
 */
package net.renvonia.cmsv6.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.model.bd808.VehicleTeam;

/**
 * 车辆搜索列表
 */
public class DeviceSearchListCache {

    private Map<Integer, VehicleTeam > mMapVehiTeam = new HashMap<>();
    private Map<String, VehicleInfo> mMapVehiWithVehiIdno = new HashMap<>();
    private Map<String, VehicleInfo> mMapVehiWithDevIdno = new HashMap<>();
    private List<VehicleInfo> mLstVehiList = new ArrayList<>();
    /**
     * Only setHasVehicle changes this; neither clear method resets it.
     */
    private boolean hasVehicle;
    private String[] devIndos;
    
    public void clearCache(){
    	mMapVehiTeam.clear();
		mMapVehiWithVehiIdno.clear();
		mMapVehiWithDevIdno.clear();
		mLstVehiList.clear();
        devIndos = null;
    }

    public Map<Integer, VehicleTeam> getmMapVehiTeam() {
        return mMapVehiTeam;
    }

    public void setmMapVehiTeam(Map<Integer, VehicleTeam> mMapVehiTeam) {
        // Merges with putAll, so a key already present is overwritten and other keys remain;
        // existing {1, 2} merged with {2, 3} gives {1, 2, 3} with the new value for 2.
        this.mMapVehiTeam.putAll(mMapVehiTeam);
    }

    public void updatemMapVehiTeam(Map<Integer, VehicleTeam> mMapVehiTeam) {
        // Clearing first makes the cache hold exactly the given entries.
        this.mMapVehiTeam.clear();
        this.mMapVehiTeam.putAll(mMapVehiTeam);
    }

    public Map<String, VehicleInfo> getmMapVehiWithVehiIdno() {
        return mMapVehiWithVehiIdno;
    }

    public void setmMapVehiWithVehiIdno(Map<String, VehicleInfo> mMapVehiWithVehiIdno) {
        this.mMapVehiWithVehiIdno.putAll(mMapVehiWithVehiIdno);
    }

    public void updatemMapVehiWithVehiIdno(Map<String, VehicleInfo> mMapVehiWithVehiIdno) {
        this.mMapVehiWithVehiIdno.clear();
        this.mMapVehiWithVehiIdno.putAll(mMapVehiWithVehiIdno);
    }

    public Map<String, VehicleInfo> getmMapVehiWithDevIdno() {
        return mMapVehiWithDevIdno;
    }

    public void setmMapVehiWithDevIdno(Map<String, VehicleInfo> mMapVehiWithDevIdno) {
        this.mMapVehiWithDevIdno.putAll(mMapVehiWithDevIdno);
    }

    public void updatemMapVehiWithDevIdno(Map<String, VehicleInfo> mMapVehiWithDevIdno) {
        this.mMapVehiWithDevIdno.clear();
        this.mMapVehiWithDevIdno.putAll(mMapVehiWithDevIdno);
    }

    public List<VehicleInfo> getmLstVehiList() {
        return mLstVehiList;
    }

    public void setmLstVehiList(List<VehicleInfo> mLstVehiList) {
        // Appends without removing duplicates, so passing the same list twice doubles its entries.
        this.mLstVehiList.addAll(mLstVehiList);
    }

    public void updatemLstVehiList(List<VehicleInfo> mLstVehiList) {
        this.mLstVehiList.clear();
        this.mLstVehiList.addAll(mLstVehiList);
    }

    public String[] getDevIndos() {
        return devIndos;
    }

    public void setDevIndos(String[] devIdnos) {
        // The array is copied, so later edits to the caller's array do not reach the cache; a null
        // argument throws NullPointerException.
        this.devIndos = new String[devIdnos.length];
        for (int i=0;i<devIdnos.length;i++){
            this.devIndos[i] = devIdnos[i];
        }
    }

    public boolean isHasVehicle() {
        return hasVehicle;
    }

    public void setHasVehicle(boolean hasVehicle) {
        this.hasVehicle = hasVehicle;
    }
    
    public VehicleInfo findVehicleWithVehiIdno(String vehIdno){
        // Returns null for an unknown id and after either clear method.
        return mMapVehiWithVehiIdno.get(vehIdno);
    }

    /**
     * Returns the same map as getmMapVehiWithVehiIdno.
     */
    public Map<String, VehicleInfo> getMapVehiInfoWithVehiIdno() {
    	return mMapVehiWithVehiIdno;
    }
    
    public void appendMapVehiInfoWithVehiIdno(Map<String, VehicleInfo> mapVehiInfoWithVehiIdno) {
        mMapVehiWithVehiIdno.putAll(mapVehiInfoWithVehiIdno);
    }
    public void appendMapVehiInfoWithDevIdno(Map<String, VehicleInfo> mapVehiInfoWithDevIdno) {
        mMapVehiWithDevIdno.putAll(mapVehiInfoWithDevIdno);
    }
    public void appendVehiList(List<VehicleInfo> vehiList){
        mLstVehiList.addAll(vehiList);
    }
    public void appendDevIdnos(String[] mArrDevIdnos){
        String[] mArrMergeDevIdnos;
        if(devIndos!=null){
            // Old ids come first and duplicates are kept; for example, 2 existing ids plus 3 new
            // ones give a new array of 5.
            mArrMergeDevIdnos = new String[devIndos.length + mArrDevIdnos.length];
            for(int i=0; i<devIndos.length; ++i){
                mArrMergeDevIdnos[i] = devIndos[i];
            }
            for(int i=0; i<mArrDevIdnos.length; ++i){
                mArrMergeDevIdnos[devIndos.length + i] = mArrDevIdnos[i];
            }
            devIndos = mArrMergeDevIdnos;
        } else {
            // The first append after a clear copies the argument, so the cache does not share the
            // caller's array.
            devIndos = new String[mArrDevIdnos.length];
            for(int i=0; i<mArrDevIdnos.length; ++i){
                devIndos[i] = mArrDevIdnos[i];
            }
        }
    }

    /**
     * Has the same effect as clearCache, and hasVehicle is left as it was.
     */
    public void clearAllVehicle(){
        if(mMapVehiTeam!=null){
            mMapVehiTeam.clear();
        }
        if(mMapVehiWithVehiIdno!=null){
            mMapVehiWithVehiIdno.clear();
        }
        if(mMapVehiWithDevIdno!=null){
            mMapVehiWithDevIdno.clear();
        }
        if(mLstVehiList!=null){
            mLstVehiList.clear();
        }
        devIndos = null;
    }

}
