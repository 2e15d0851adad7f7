/*
 * SQLite store of session rows, each holding a card number, a vrn and a session id in the
 * session_handler table. saveSession limits growth by deleting the row with rowid 1 and shifting
 * the remaining ids down before inserting. findSession looks rows up by card number and vrn, and
 * deleteSession looks them up by encrypted session id.
 */
package de.solraria.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.solraria.crypto.AesCipher;
import de.solraria.util.DtcoUtils;

public class SessionDatabaseHelper extends SQLiteOpenHelper
{
	private Context context;

	public SessionDatabaseHelper(Context _context)
	{
		super(_context, "sessionDB.db", null, 1);
		context = _context;
	}

	public int getSessionCount()
	{
		int iRet = -1;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("SELECT * from  session_handler", null);
		res.moveToFirst();
		while (!res.isAfterLast())
		{

			res.moveToNext();
		}

		// The result is the cursor's row count, for example 11 after eleven saves with no deletes.
		iRet = res.getCount();
		return iRet;


	}

	private void removeOldestSession()
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			// Removes the row whose rowid is 1, which after renumberSessions holds the lowest id.
			db.execSQL("delete from session_handler where rowid =  1");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Returns an open cursor over the matching rows; the caller must close it.
	 */
	public Cursor findSession(String _CarNumber, String _vrn)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("SELECT sessionid,cardnumber ,vrn FROM session_handler where cardnumber = ? AND vrn  = ?", new String[] { String.valueOf(_CarNumber), String.valueOf(_vrn) });

		return res;

	}

	public Integer deleteSession(String sessionId)
	{
		int iRet = -1;
		String sessionID;
		try
		{
			// The given id is encrypted with AesCipher, passing the device id, and the sessionid
			// column is matched against that result.
			sessionID = AesCipher.encrypt(DtcoUtils.getDeviceId(context), sessionId);
			SQLiteDatabase db = this.getWritableDatabase();
			iRet = db.delete("session_handler", "sessionid= ? ", new String[] { sessionID });
		}
		catch (Exception e1)
		{
			e1.printStackTrace();

		}

		// Number of rows deleted, or -1 when the encryption or the delete throws.
		return iRet;
	}

	public boolean saveSession(String cardNumber, String sessionId, String vrn)
	{
		// Inserts directly while the count is at most 10, so the table can reach 11 rows. With 11
		// rows holding ids 1 to 11, the else branch deletes id 1 and shifts ids 2 to 11 down to 1
		// to 10. It then resets the sequence to 10, so the insert gets id 11.
		if (getSessionCount() <= 10)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("cardnumber", cardNumber);
			contentValues.put("sessionid", sessionId);
			contentValues.put("vrn", vrn);
			db.insert("session_handler", null, contentValues);
		}
		else
		{
			// delete old one
			removeOldestSession();
			//then again update list
			renumberSessions();
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("cardnumber", cardNumber);
			contentValues.put("sessionid", sessionId);
			contentValues.put("vrn", vrn);
			db.insert("session_handler", null, contentValues);


		}
		return true;
	}

	private void renumberSessions()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("SELECT MAX(id) FROM session_handler", null);
		int maxId = res.moveToFirst() ? res.getInt(0) : 0;
		res.close();
		// Runs in ascending order so that each target rowid i-1 is already free. For example, id 2
		// becomes 1, then id 3 becomes 2, up to the highest id.
		for (int i = 2; i <= maxId; i++)
		{
			// id is the INTEGER PRIMARY KEY, so it aliases rowid and setting rowid moves id with
			// it.
			db.execSQL("UPDATE session_handler SET rowid =  " + (i - 1) + " where id =" + i);
		}
		// Resets the AUTOINCREMENT counter to the highest remaining id so the next insert
		// continues directly after it.
		db.execSQL("UPDATE sqlite_sequence SET seq = (SELECT IFNULL(MAX(id), 0) FROM session_handler) WHERE name = 'session_handler'");


	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + "session_handler" + " ( " + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "cardnumber" + " TEXT NOT NULL , " + "vrn" + " TEXT NOT NULL ," + "sessionid" + " TEXT NOT NULL" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops the table, discarding every stored session before recreating
		// it.
		db.execSQL("DROP TABLE IF EXISTS " + "session_handler");
		onCreate(db);
	}



}
