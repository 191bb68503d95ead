/*
 * Holds process-wide navigation and parking state in public static fields, so every class in the
 * process reads and writes the same values without passing them around. The getters and setters
 * only read or write the matching field, with no checks, no copying and no locking, so the last
 * writer wins. The fields hold a plate number, a start city, start and end addresses, two separate
 * sets of start and end coordinates, user-typed coordinates as text and a few flags and counters.
 * Strings start as null except CAR_L, which starts as an empty string; numbers start at 0 and
 * flags at false.
 */
package com.ralvomex.Service;

public class Common {
	//停车场条纹接口使用全局变量*************************************************************
		public static String  CAR_L="";//车牌号
	//定位使用全局变量************************************************************************
		public static String START_CITY=null;
		/**
		 * Stays null until setStartAdd or setEndAdd runs, so readers must handle null.
		 */
		public static String START_ADD=null;//起点位置
		public static String END_ADD=null; //终点位置
		
		//导航使用全局变量************************************************************************
		public static int num=0;
		public static boolean isstoping=false;// 当前点击按钮
		/**
		 * Stored as given by setMoneyss, with no range or sign check.
		 */
		public static long moneyss=0; 
		public static String carinfo=null;//车辆信息
		
		/**
		 * Kept as raw text; getYourlng and getYourlat return it unparsed, so any conversion to a
		 * number happens in the caller.
		 */
		public static String yourlng=null;//用户输入经度
		public static String yourlat=null;//用户输入纬度
		
		public static String YYYYMM=null;
		
		/**
		 * A default of 0 cannot be told apart from a real 0 coordinate, so a 0,0 pair may mean
		 * "never set".
		 */
		public static double START_LONGITUDE=0;// 起始地经度
		public static double START_LATITUDE=0;// 起始地纬度
		public static double END_LONGITUDE=0;// 终点地经度
		/**
		 * Plain flag, false until setIsArrerams(true) is called.
		 */
		public static boolean isArrerams=false;
		public static double END_LATITUDE=0; //终点地纬度
		
		public static String str=null;;
		
		
		/**
		 * A second coordinate set kept apart from START_LONGITUDE and the others; its setters
		 * never touch the first set, and no conversion between the two happens here.
		 */
		public static double START_LONGITUDE_TOGCJ02=0;// 起始地经度(高德地图)
		public static double START_LATITUDE_TOGCJ02=0;// 起始地纬度
		public static double END_LONGITUDE_TOGCJ02=0;// 终点地经度
		public static double END_LATITUDE_TOGCJ02=0; //终点地纬度
		
		
		
		
		public static String getStartCity()
		{
			return START_CITY;
		}
		
		public static void setStartCity(String start_city)
		{
			START_CITY=start_city;		
		}
		
		public static String getCarL()
		{
			return CAR_L;
		}
		
		public static void setCarL(String carl)
		{
			CAR_L=carl;		
		}
		
		/**
		 * The method has the same name as the field; the setter below writes Common.isstoping
		 * because its parameter hides the field.
		 */
		public static boolean isstoping()
		{
			return isstoping;
		}
		
		public static void setIsstoping(boolean isstoping)
		{
			Common.isstoping=isstoping;		
		}
		
		public static long getMoneyss()
		{
			return moneyss;
		}
		
		public static void setMoneyss(long moneyss)
		{
			Common.moneyss=moneyss;		
		}
		public static int getNum()
		{
			return Common.num;
		}
		public static void setNum(int num)
		{
			Common.num=num;
		}
		public static String getCarinfo()
		{
			return Common.carinfo;
		}
		public static void setCarinfo(String carinfo)
		{
			Common.carinfo=carinfo;
		}
		public static String getYourlat() {
			return yourlat;
		}
		public static void setYourlat(String yourlat) {
			Common.yourlat = yourlat;
		}
		public static String getYourlng() {
			return yourlng;
		}
		public static void setYourlng(String yourlng) {
			Common.yourlng = yourlng;
		}
		
		public static String getYYYYMM() {
			return Common.YYYYMM;
		}
		public static void setYYYYMM(String yyyymm) {
			Common.YYYYMM = yyyymm;
		}
		public static boolean isArrerams() {
			return Common.isArrerams;
		}
		public static void setIsArrerams(boolean isArrerams) {
			Common.isArrerams = isArrerams;
		}
		public static String getStr() {
			return Common.str;
		}
		public static void setStr(String str) {
			Common.str = str;
		}
		
		public static String getEndAdd()
		{
			return END_ADD;
		}
		
		public static void setEndAdd(String end_add)
		{
			END_ADD=end_add;		
		}
		
		public static String getStartAdd()
		{
			return START_ADD;
		}
		
		public static void setStartAdd(String start_add)
		{
			START_ADD=start_add;		
		}
		public static double  getStartLongitude()
		{
			 return START_LONGITUDE;
		}
		
		public static void setStartLongitude(double start_longitude)
		{
			START_LONGITUDE=start_longitude;		
		}
		
		public static double  getStartLatitude()
		{
			 return START_LATITUDE;
		}
		
		public static void setStartLatitude(double start_latitude)
		{
			START_LATITUDE=start_latitude;		
		}
		
		public static double  getEndLatitude()
		{
			 return END_LATITUDE;
		}
		
		public static void setEndLatitude(double end_latitude)
		{
			END_LATITUDE=end_latitude;		
		}
		
		public static double  getEndLongitude()
		{
			 return END_LONGITUDE;
		}
		
		/**
		 * The parameter is spelled end_langitude, but it writes END_LONGITUDE.
		 */
		public static void setEndLongitude(double end_langitude)
		{
			END_LONGITUDE=end_langitude;		
		}
		

		public static double  getEndLongitudeTogcj02()
		{
			 return END_LONGITUDE_TOGCJ02;
		}
		
		public static void setEndLongitudeTogcj02(double longtitude)
		{
			END_LONGITUDE_TOGCJ02=longtitude;		
		}

		public static double  getEndLatitudeTogcj02()
		{
			 return END_LATITUDE_TOGCJ02;
		}
		
		public static void setEndLatitudeTogcj02(double latitude)
		{
			END_LATITUDE_TOGCJ02=latitude;		
		}

		public static double  getStartLatitudeTogcj02()
		{
			 return START_LATITUDE_TOGCJ02;
		}
		
		public static void setStartLatitudeTogcj02(double latitude)
		{
			START_LATITUDE_TOGCJ02=latitude;		
		}

		public static double  getStartLongitudeTogcj02()
		{
			 return START_LONGITUDE_TOGCJ02;
		}
		
		public static void setStartLongitudeTogcj02(double longtitude)
		{
			START_LONGITUDE_TOGCJ02=longtitude;		
		}
	
}
