/*
 * Saves a list of StepItem records to a private app file as one JSON array and reads them back in
 * the same order. saveStepItems turns each item into an object via toJson and rewrites the whole
 * file. loadStepItems parses that array and rebuilds each item with the JSON constructor. Each
 * method opens and closes its own stream, so the only state kept is the context used to reach the
 * app's files.
 */
package com.dalrira.powermaster.chargetime;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class StepItemSerializer
{
    private Context mContext;

    public StepItemSerializer(Context context)
    {
        this.mContext = context;
    }

    public void saveStepItems(LinkedList<StepItem> lStepItem, String file)
            throws JSONException, IOException
    {
        // A null list writes nothing and leaves any existing file as it was; an empty list writes
        // "[]".
        if (lStepItem != null) {
            JSONArray jRecords = new JSONArray();
            Iterator iStepItem = lStepItem.iterator();
            while (iStepItem.hasNext())
            {
                StepItem step = (StepItem)iStepItem.next();
                jRecords.put(step.toJson());
            }
            Log.d("StepItemSerializer", "the save content: " + jRecords.toString());
            Writer writer = null;
            try {
                // Mode 0 is Context.MODE_PRIVATE, which truncates and rewrites the file instead of
                // appending to it.
                FileOutputStream out = this.mContext.openFileOutput(file, 0);
                writer = new OutputStreamWriter(out);
                writer.write(jRecords.toString());
                return;
            } finally {
                // Closing the writer also closes the underlying stream. If openFileOutput threw,
                // writer is still null and nothing needs closing.
                if (writer != null)
                    writer.close();
            }
        }
    }

    public LinkedList<StepItem> loadStepItems(String file)
            throws IOException
    {
        LinkedList stepItems = new LinkedList();

        BufferedReader reader = null;
        try {
            FileInputStream in = this.mContext.openFileInput(file);
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder jsonString = new StringBuilder();
            String line = null;
            // Lines are joined without their line breaks, which changes nothing for the
            // single-line array that saveStepItems writes.
            while ((line = reader.readLine()) != null) {
                jsonString.append(line);
            }
            // nextValue reads only the first JSON value, and the cast expects it to be the array
            // that saveStepItems writes.
            JSONArray jRecords = (JSONArray)new JSONTokener(jsonString.toString()).nextValue();
            Log.d("StepItemSerializer", "the loaded content: " + jRecords.toString());
            for (int i = 0; i < jRecords.length(); i++)
                stepItems.offer(new StepItem(jRecords.getJSONObject(i)));
        }
        catch (FileNotFoundException fe)
        {
            // no saved file yet: return an empty list
        }
        catch (JSONException je)
        {
            // malformed content: return the items read so far
        }
        finally {
            // reader stays null when the file was missing. An IOException from close reaches the
            // caller.
            if (reader != null)
                reader.close();
        }
        return stepItems;
    }
}
