package com.kuaishou.live.biz;

// 包括 请求 和 响应 的数据类型，具体看下面定义
public class DataType {
    public static final int LiveStatus101       = 101;  // 响应 Pong
    public static final int LiveStatus103       = 103;  // error，响应 
    public static final int LiveStatus105       = 105;  // 响应
    
    public static final int CSEnterRoom         = 200;  // 请求 进入房间
    public static final int SCEnterRoomAck      = 300;  // 响应 进房间结果
    public static final int SCFeedPush          = 310;  // 推送
    public static final int SCVoipSignal        = 308;  // 推送 语音通话信号
    
    /**
     * These are aliases, not new codes. PongMessage equals 101 and ErrorMessage equals 103, so the
     * decoder's PongMessage branch handles LiveStatus101 frames.
     */
    public static final int PongMessage         = LiveStatus101; 
    public static final int ErrorMessage        = LiveStatus103; 
    public static final int CSHorseRacing       = 204;  // 赛马模式
    public static final int SCHorseRacingAck    = 307;  // 赛马模式响应
}
