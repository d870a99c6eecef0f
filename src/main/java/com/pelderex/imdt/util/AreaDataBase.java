/*
 * Reads the area table from a local SQLite file and builds four aligned nested lists: provinces
 * (level 1), each province's cities (2), each city's districts (3) and each district's roads (4).
 * Grouping only compares each row's level with the previous row's, so rows must arrive province by
 * province, each followed by its cities, each city by its districts, and each district by its
 * roads. The results sit in static fields, read through the getters once getAreaData has run.
 */
package com.pelderex.imdt.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.pelderex.imdt.entity.AddressEntity;

import java.util.ArrayList;

public class AreaDataBase {
	/**
	 * These lists are static, so all instances share them; each getAreaData call starts new ones,
	 * and lists taken from an earlier call stay as they were.
	 */
	private static ArrayList<ArrayList<ArrayList<ArrayList<AddressEntity>>>> roadList = new ArrayList<ArrayList<ArrayList<ArrayList<AddressEntity>>>>();
	/**
	 * Indices line up: cityList.get(p) holds the cities of proList.get(p),
	 * districtList.get(p).get(c) the districts of that city, and roadList.get(p).get(c).get(d)
	 * that district's roads.
	 */
	private static ArrayList<ArrayList<ArrayList<AddressEntity>>> districtList = new ArrayList<ArrayList<ArrayList<AddressEntity>>>();
	private static ArrayList<ArrayList<AddressEntity>> cityList = new ArrayList<ArrayList<AddressEntity>>();
	private static ArrayList<AddressEntity> proList = new ArrayList<AddressEntity>();
    private String databasePath = "/data"+ Environment.getDataDirectory().getAbsolutePath() + "/com.pelderex.imdt";
    private String dbName = "AreaDb.db";
    private String databaseFilename = databasePath + "/area.db";
	
	
	public void getAreaData(){
		proList = new ArrayList<AddressEntity>();
		cityList = new ArrayList<ArrayList<AddressEntity>>();
		districtList = new ArrayList<ArrayList<ArrayList<AddressEntity>>>();
		roadList = new ArrayList<ArrayList<ArrayList<ArrayList<AddressEntity>>>>();
		SQLiteDatabase database;
        // The query needs the shulan_user_area table in this file; openOrCreateDatabase creates an
        // empty file when none exists.
        database = SQLiteDatabase.openOrCreateDatabase(databaseFilename,null);

        // No ordering is requested, so the grouping depends on the order in which the table
        // returns its rows.
        Cursor cursor = database.query("shulan_user_area", null, null, null, null, null, null);
        // Buffers for the open group at each level; each is copied into its parent and then
        // cleared, so the stored copies are not emptied along with the buffer.
        ArrayList<AddressEntity> city = new ArrayList<AddressEntity>();
        ArrayList<AddressEntity> district = new ArrayList<AddressEntity>();
        ArrayList<ArrayList<AddressEntity>> districtCity = new ArrayList<ArrayList<AddressEntity>>();
        ArrayList<AddressEntity> road = new ArrayList<AddressEntity>();
        ArrayList<ArrayList<AddressEntity>> roadCity = new ArrayList<ArrayList<AddressEntity>>();
        ArrayList<ArrayList<ArrayList<AddressEntity>>> roadCityDistrict = new ArrayList<ArrayList<ArrayList<AddressEntity>>>();

        // Level of the previous row; starting at 0 means the first row never closes a group.
        int offLevel = 0;
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("ID"));
            String code =  cursor.getString(cursor.getColumnIndex("code"));
            String pcode = cursor.getString(cursor.getColumnIndex("pcode"));
            String name =   cursor.getString(cursor.getColumnIndex("name"));
            int leavel = cursor.getInt(cursor.getColumnIndex("leavel"));


            // A level outside 1 to 4 adds nothing, but it still becomes offLevel and, if it is not
            // above the previous level, takes the level-3 branch.
            switch (leavel) {
                case 1:
                    proList.add(new AddressEntity(code,name));
                    break;
                case 2:
                    city.add(new AddressEntity(code,name));
                    break;
                case 3:
                    district.add(new AddressEntity(code,name));
                    break;
                case 4:
                    road.add(new AddressEntity(code,name));
                    break;
                default:
                    ;
            }
            // A row whose level number is not higher than the previous row's closes the open
            // groups below its level; its own entry was already added above. Example: rows P1, C1,
            // D1, R1, D2, P2 give proList [P1, P2], cityList [[C1], []], districtList [[[D1, D2]],
            // [[]]] and roadList [[[[R1], []]], [[[]]]].
            if (leavel <= offLevel && leavel!= 4) {
                if (leavel == 1){
                    cityList.add(new ArrayList<AddressEntity>(city));
                    city.clear();
                    districtCity.add(new ArrayList<AddressEntity>(district));
                    district.clear();
                    districtList.add(new ArrayList<ArrayList<AddressEntity>>(districtCity));
                    districtCity.clear();
                    roadCity.add(new ArrayList<AddressEntity>(road));
                    road.clear();
                    roadCityDistrict.add(new ArrayList<ArrayList<AddressEntity>>(roadCity));
                    roadCity.clear();
                    roadList.add(new ArrayList<ArrayList<ArrayList<AddressEntity>>>(roadCityDistrict));
                    roadCityDistrict.clear();
                }
                else if (leavel == 2){
                    districtCity.add(new ArrayList<AddressEntity>(district));
                    district.clear();
                    roadCity.add(new ArrayList<AddressEntity>(road));
                    road.clear();
                    roadCityDistrict.add(new ArrayList<ArrayList<AddressEntity>>(roadCity));
                    roadCity.clear();
                } else{      //level == 3
                    roadCity.add(new ArrayList<AddressEntity>(road));
                    road.clear();
                }


            }
            offLevel = leavel;


        }

        cursor.close();
        database.close();

        // Closes the last province's groups. With an empty table, proList stays empty while each
        // of the other three lists gets one empty entry.
        cityList.add(new ArrayList<AddressEntity>(city));
        city.clear();
        districtCity.add(new ArrayList<AddressEntity>(district));
        district.clear();
        districtList.add(new ArrayList<ArrayList<AddressEntity>>(districtCity));
        districtCity.clear();
        roadCity.add(new ArrayList<AddressEntity>(road));
        road.clear();
        roadCityDistrict.add(new ArrayList<ArrayList<AddressEntity>>(roadCity));
        roadCity.clear();
        roadList.add(new ArrayList<ArrayList<ArrayList<AddressEntity>>>(roadCityDistrict));
        roadCityDistrict.clear();


        setProList(proList);
        setCityList(cityList);
        setDistrictList(districtList);
        setRoadList(roadList);
      
	}


	/**
	 * The getters return the live static lists; before any getAreaData call these are the initial
	 * empty lists.
	 */
	public ArrayList<AddressEntity> getProList() {
		return proList;
	}


	/**
	 * The setters replace the static field, so the change is seen through every instance.
	 */
	public void setProList(ArrayList<AddressEntity> proList) {
		AreaDataBase.proList = proList;
	}


	public ArrayList<ArrayList<AddressEntity>> getCityList() {
		return cityList;
	}


	public void setCityList(ArrayList<ArrayList<AddressEntity>> cityList) {
		AreaDataBase.cityList = cityList;
	}


	public ArrayList<ArrayList<ArrayList<AddressEntity>>> getDistrictList() {
		return districtList;
	}


	public void setDistrictList(
			ArrayList<ArrayList<ArrayList<AddressEntity>>> districtList) {
		AreaDataBase.districtList = districtList;
	}


	public ArrayList<ArrayList<ArrayList<ArrayList<AddressEntity>>>> getRoadList() {
		return roadList;
	}


	public void setRoadList(
			ArrayList<ArrayList<ArrayList<ArrayList<AddressEntity>>>> roadList) {
		AreaDataBase.roadList = roadList;
	}

}
