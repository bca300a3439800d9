/*
 * Game lists grouped as hot, new, last played and more, all using GameInfo, which carries both a
 * string gameId and an int gameIdServer.
 */
package com.dorsalio.app.model;

import java.util.List;

/**
 * 游戏数据列表
 */

public class tagGameData {


    public static class GameInfo {
        public String gameId;
        public String iconUrl ;
        public String iconUrlSquare;
        public String name;
        public int gameIdServer;
        public int playNumbers;
    }


    public List<GameInfo> hotGames;
    public List<GameInfo> newGames;
    public List<GameInfo> lastPlayGames;
    public List<GameInfo> moreGames;



}
