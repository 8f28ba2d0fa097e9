package ru.mellalix.feedcat.web;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Random;

import ru.mellalix.feedcat.R;
import ru.mellalix.feedcat.host.AppHost;

class PageBuilder {
    /**
     * Picks one of four image names uniformly for the {{randomRes::kitty}} placeholder, so each
     * build can show a different one.
     */
    private static String pickKittyImage() {
        String[] kittyImages = {
                "m_cat_01",
                "m_cat_02",
                "m_cat_03",
                "m_cat_04"
        };
        Random rand = new Random();
        int num = rand.nextInt(kittyImages.length);

        return kittyImages[num];
    }

    static String buildPage(String page, String params, AppHost hostController) {
        BufferedReader reader = null;
        String result = "";

        try {
            // Clear old file
            if (hostController.getTempFilePath() != null) {
                File oldFile = new File(hostController.getTempFilePath());
                if (oldFile.exists()) {
                    oldFile.delete();
                }

                hostController.setTempFilePath(null);
            }
            reader = new BufferedReader(
                    new InputStreamReader(hostController.getContext().getAssets().open(page + ".nnd2res"), "UTF-8"));

            String mLine;
            String readBuffer = "";
            // readLine drops line breaks, so the lines are joined into one unbroken Base64 string.
            while ((mLine = reader.readLine()) != null) {
                readBuffer += mLine;
            }

            // Empty resource
            if (readBuffer.equals("")) {
                return result;
            }

            byte[] dataDecoded = Base64.decode(readBuffer, Base64.DEFAULT);
            readBuffer = new String(dataDecoded, "UTF-8");
            // Params are substituted before the language strings, so any {{lang::...}} token
            // inside params is replaced as well.
            readBuffer = readBuffer.replace("[NND2DE::PARAMS]", params);
            readBuffer = applyLangStrings(readBuffer, hostController);

            String fileName = hostController.getPaths().getDirPath() + page + ".html";
            File file = new File(fileName);
            // Written with the platform default charset, overwriting any existing file of the same
            // name.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            try {
                outputStreamWriter.write(readBuffer);
            }
            finally {
                outputStreamWriter.close();
            }

            // Random query value to avoid cached pages
            int prefixLen = 6;
            Random rand = new Random();
            int startNum = (int) Math.pow(10, (prefixLen -1));
            // startNum is 10^5 = 100000 and the bound is 1000000 - 1 - 100000 = 899999, so num
            // falls in 100000..999998 and always has six digits.
            int num = startNum + rand.nextInt((int) Math.pow(10, prefixLen) - 1 - startNum);
            String prefix = String.valueOf(num);

            result = "file:///" + file.getAbsolutePath() + "?" + prefix + "#" + AppHost.currentLanguage();
            hostController.setTempFilePath(fileName);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ignore) {}
            }
        }

        return result;
    }

    /**
     * Each {{lang::key}} token becomes the matching string resource, resolved for the current
     * configuration's locale.
     */
    private static String applyLangStrings(String temp, AppHost hostController) {
        return temp
                .replace("{{lang::ready_feed_cat}}", hostController.getContext().getResources().getString(R.string.ready_feed_cat))
                .replace("{{lang::start}}", hostController.getContext().getResources().getString(R.string.start))
                .replace("{{lang::you_lose_text}}", hostController.getContext().getResources().getString(R.string.you_lose_text))
                .replace("{{lang::you_lose_text_after}}", hostController.getContext().getResources().getString(R.string.you_lose_text_after))
                .replace("{{lang::points}}", hostController.getContext().getResources().getString(R.string.points))
                .replace("{{lang::save_result}}", hostController.getContext().getResources().getString(R.string.save_result))
                .replace("{{lang::restart}}", hostController.getContext().getResources().getString(R.string.restart))
                .replace("{{lang::feed_cat}}", hostController.getContext().getResources().getString(R.string.feed_cat))
                .replace("{{lang::feed_cat_faster}}", hostController.getContext().getResources().getString(R.string.feed_cat_faster))
                .replace("{{lang::start_feed}}", hostController.getContext().getResources().getString(R.string.start_feed))
                .replace("{{lang::leader_feed}}", hostController.getContext().getResources().getString(R.string.leader_feed))
                .replace("{{randomRes::kitty}}", pickKittyImage());
    }
}
