package net.renvonia.cmsv6.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.renvonia.cmsv6.model.UserInfo;

public class SqliteUtils {
	/**
	 *      SQLite数据库访问类
	 * SQLiteOpenHelper是Android提供的一个管理数据库的工具类，用来管理数据库的创建和版本更新。
	 * 一般是建立一个类继承它，并实现它的onCreate和onUpgrade方法
	 */
	private DataBaseHelper helper = null;

	public SqliteUtils(Context context){
		helper = new DataBaseHelper(context);
	}

	// 插入数据
	public void insert(String name, String pwd, String server,String remember){
		// The table is capped at five rows: up to four existing rows gets a direct insert,
		// otherwise the first row select returns is removed and the call repeats. With five rows,
		// one name is deleted, four remain, and the retry inserts.
		ArrayList<UserInfo> lists = select();
		if(lists.size()<=4){
			SQLiteDatabase database = helper.getWritableDatabase();
			String sql = "insert into user(name, pwd, server,remember) values(?,?,?,?)";
			Object[] bindArgs = new Object[]{name,pwd,server,remember};
			database.execSQL(sql,bindArgs);
			database.close();
		}else{
			UserInfo info = lists.get(0);
			// Deletes by name, so every row with that name goes, which can bring the count below
			// four.
			delete(info.getName());
			insert(name,pwd,server,remember);
		}
	}

	//删除数据 ,通过用户名信息，删除数据库的一条记录
	public void delete(String name){
		SQLiteDatabase database = helper.getWritableDatabase();
		String sql = "delete from user where name = ? ";
		Object[] bindArgs = new Object[]{name};
		database.execSQL(sql,bindArgs);
		database.close();
	}

	//更新数据
	public void update(String name,String pwd,String server,String remember){
		SQLiteDatabase database = helper.getWritableDatabase();
		// Rows are matched by name and name is written back unchanged, so this call cannot rename
		// an entry.
		String sql = "update user set name = ?,pwd = ?,server = ?,remember = ? where name = ?";
		Object[] bindArgs = new Object[]{name,pwd,server,remember,name};
		database.execSQL(sql,bindArgs);
	}

	//查询数据
	public ArrayList<UserInfo> select(){
		ArrayList<UserInfo> lists = new ArrayList<UserInfo>();
		SQLiteDatabase database = helper.getWritableDatabase();
		String sql = "select * from user";
		Cursor cursor = database.rawQuery(sql, null);
		while(cursor.moveToNext()){
			UserInfo info = new UserInfo();
			info.setName(cursor.getString(cursor.getColumnIndex("name")));
			info.setPwd(cursor.getString(cursor.getColumnIndex("pwd")));
			info.setServer(cursor.getString(cursor.getColumnIndex("server")));
			info.setRemember(cursor.getString(cursor.getColumnIndex("remember")));
			lists.add(info);
		}
		cursor.close();
		database.close();
		return lists;
	}

	/**
	 * 判断账号是否存在
	 */
	public boolean isExist(String name, String pwd, String server) {
		boolean exists = false;
		// Only name is compared, and pwd and server are not used. Each test calls select() again
		// and so re-reads the table. A null name throws NullPointerException.
		for (int i = 0; i < select().size(); i++) {
			if (name.equals(select().get(i).getName())) {
				exists = true;
				break;
			}
		}
		return exists;
	}
}
