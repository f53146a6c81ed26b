/*
 * Gathers the constants used on the POS link: integer result codes and enums for command options,
 * statuses and transaction kinds. Many enums store a small int and turn it into the protocol byte
 * with toByte. That call only narrows the int, so a stored value above 127 comes out negative.
 * Several enums map themselves to Chinese text through toDisplayName, and UPDATERESCODE and
 * UPDATESTATUS also turn incoming values back into constants. Enums with no stored value, such as
 * STARTEMVRESULT and TRANSTYPE, offer only their names and declaration order.
 */
package com.mf.mpos.pub;

public class CommEnum {
	/**
	 * Result codes climb from 0x3030 to 0x3038 and all have high byte 0x30. RESULT_FRAME and
	 * RESULT_PARSE_DATA both hold 0x3034, so a switch on these constants cannot list both as
	 * cases.
	 */
	public static final int RESULT_OK = 0x3030;
	public static final int RESULT_CMD_NOT_SUPPORT = 0x3031;
	public static final int RESULT_PARAMS = 0x3032;
	public static final int RESULT_DATALEN = 0x3033;
	public static final int RESULT_FRAME = 0x3034;
	public static final int RESULT_PARSE_DATA = 0x3034;
	public static final int RESULT_CHECKLRC = 0x3035;
	public static final int RESULT_OTHER_ERRORS = 0x3036;
	public static final int RESULT_TIMEOUT = 0x3037;
	public static final int RESULT_STATUS = 0x3038;

	public enum COMMRET {
		NOERROR, CMDNOTSUPPORT, PARAMSERR, DATALENERR, PARSEDATAERR, LRCDATAERR, OTHERERR, TIMEOUT, STATUS, CONNFAIL, CONNDISCONNECT, //
		CANCEL;

		public final String toDisplayName() {
			// Only CANCEL, CMDNOTSUPPORT, CONNDISCONNECT, CONNFAIL and TIMEOUT get Chinese labels;
			// every other constant returns its enum name, so PARAMSERR gives "PARAMSERR".
			return this == CANCEL ? "已取消" : //
					this == CMDNOTSUPPORT ? "命令不支持" : //
							this == CONNDISCONNECT ? "设备未连接" : //
									this == CONNFAIL ? "连接失败" : //
											this == TIMEOUT ? "接收超时" : //
													this.name();
		}
	};

	/**
	 * <pre>
	 * 执行EMV动作类型
	 *  FULL【0x06】 表示完全应用（需要密码）
	 *  PART【0x01】 简单应用（不需要密码）
	 * 
	 */
	public enum EMVEXECTYPE {
		/** 完全 */
		FULL(6),
		/** 简单 */
		PART(1);
		private int type;

		private EMVEXECTYPE(int type) {
			this.type = type;
		}

		public final byte toByte() {
			// The cast keeps the low 8 bits, so FULL gives 0x06 and PART gives 0x01.
			return (byte) this.type;
		}
	}

	/**
	 * 在线返回结果
	 */
	public enum EMVDEALONLINERSP {
		/** 成功 */
		SUCC(1),
		/** 拒绝 */
		REJECT(4),
		/**
		 * 255 cast to byte is 0xFF, which Java reads back as -1.
		 */
		FAIL(255);

		private int result;

		private EMVDEALONLINERSP(int result) {
			this.result = result;
		}

		public final byte toByte() {
			return (byte) this.result;
		}
	}

	/**
	 * 更新密钥时，主密钥类型
	 * 
	 */
	public enum MAINKEYTYPE {
		/** 单倍 */
		SIGNALE(1),
		/** 双倍 */
		DOUBLE(2);

		private int mainKeyLen;

		private MAINKEYTYPE(int mainKeyLen) {
			this.mainKeyLen = mainKeyLen;
		}

		/**
		 * SIGNALE sends 1 and DOUBLE sends 2; KEKTYPE below uses the same pair.
		 */
		public final byte toByte() {
			return (byte) this.mainKeyLen;
		}
	}

	/**
	 * 工作密钥类型
	 * 
	 *
	 */
	public enum WORKKEYTYPE {
		/** 指定用于PIN加密 */
		SIGNALE(1),
		/** 指定用于数据加密 */
		DOUBLE(2),
		/** 用于校验磁条卡数据mac */
		DOUBLEMAG(3);

		private int m_workKeyType;

		private WORKKEYTYPE(int workKeyType) {
			this.m_workKeyType = workKeyType;
		}

		public final byte toByte() {
			return (byte) this.m_workKeyType;
		}
	}

	/**
	 * 主密钥解密类型
	 * 
	 */
	public enum MAINKEYENCRYPT {
		/**
		 * The values 0 to 3 follow declaration order, so toByte equals the ordinal here.
		 */
		KEK(0),
		/** 主密钥加密输出 */
		MAINKEY(1),
		PLAINTEXT(2),
		KEK_SN(3);

		private int m_encrypt;

		private MAINKEYENCRYPT(int encrypt) {
			this.m_encrypt = encrypt;
		}

		public final byte toByte() {
			return (byte) this.m_encrypt;
		}
	}

	/**
	 * 设备状态
	 * 
	 * 
	 */
	public enum POSSTATUS {
		/** 有工作密钥 */
		WORKKEYLOAD(0),
		/** 有主密钥 */
		MAINKEYLOAD(1),
		/** 加载主密钥中的KEK */
		KEKLOAD(2),
		/** 默认 */
		DEFAULT(255);

		/**
		 * DEFAULT holds 255, so toByte returns (byte)0xFF, which is -1, while the other three
		 * return 0, 1 and 2.
		 */
		private int m_status;

		private POSSTATUS(int status) {
			this.m_status = status;
		}

		public final byte toByte() {
			return (byte) this.m_status;
		}
	}

	/**
	 * 刷卡类型
	 */
	public enum SWIPECARDTYPE {
		/**
		 * These constants store no codes; each is known only by its name and ordinal, so MAGCARD
		 * is ordinal 1.
		 */
		USERCACEL, MAGCARD, ICCARD, RFID, FORCEIC, TIMEOVER, CHECKERR;
		
		/**
		 * Every constant has its own label, so no current constant reaches the name() fallback; a
		 * newly added constant would show its name until it gets a label.
		 */
		public final String toDisplayName() {
			return this == USERCACEL ? "用户取消" :
				this == MAGCARD ? "磁条卡" :
					this == ICCARD ? "IC卡" :
						this == RFID ? "RIID卡" :
							this == FORCEIC ? "强制使用IC卡" :
								this == TIMEOVER ? "超时" :
									this == CHECKERR ? "校验错误" :
											this.name();
			}
	}

	/**
	 * 启动EMV结果
	 * 
	 * 
	 */
	public enum STARTEMVRESULT {
		/** 成功终止 */
		SUCC,
		/** 批准 */
		ACCEPT,
		/** 拒绝 */
		REJECT,
		/** 联机 */
		ONLINE,
		/** 失败 */
		FAIL,
		/** 降级（刷卡） */
		FALLBACK
	}

	/**
	 * 是否允许电子现金
	 */
	public enum ECASHPERMIT {
		FORBIT(0), PERMIT(1);

		private int m_permit;

		private ECASHPERMIT(int permit) {
			this.m_permit = permit;
		}

		public final byte toByte() {
			return (byte) this.m_permit;
		}
	}

	public enum CONNECTMODE {
		BLUETOOTH, AUDIO
	}

	/**
	 * 读卡模式
	 * 
	 *
	 */
	public enum OPENCARDTYPE {
		/**
		 * COMBINED's 3 is the bitwise OR of MAGCARD's 1 and IC's 2.
		 */
		MAGCARD(1), IC(2), COMBINED(3);

		private int m_type;

		private OPENCARDTYPE(int type) {
			this.m_type = type;
		}

		public final byte toByte() {
			return (byte) this.m_type;
		}
	};

	/**
	 * 读磁轨类型
	 * 
	 * 
	 */
	public enum READCARDTRACK {
		/**
		 * TRACK2 is 0x02 and TRACK3 is 0x04, and COMBINED is their OR, 6. Each _N variant adds bit
		 * 0x10, so TRACK3_N is 0x10|0x04 = 0x14.
		 */
		TRACK2(2), //
		TRACK3(4), //
		COMBINED(6), //
		TRACK2_N(0x12), //
		TRACK3_N(0x14), //
		COMBINED_N(0x16);
		private int m_track;

		private READCARDTRACK(int track) {
			this.m_track = track;
		}

		public final byte toByte() {
			return (byte) this.m_track;
		}
	};

	/**
	 * 关闭读卡器动作值
	 * 
	 * 
	 */
	public enum POWERACTION {
		POWEROFF(1),
		/** 挂起 */
		SUSPEND(2);
		private int m_action;

		private POWERACTION(int action) {
			this.m_action = action;
		}

		public final byte toByte() {
			return (byte) this.m_action;
		}
	};

	/**
	 * 交易功能
	 * 
	 * 
	 */
	public enum TRANSTYPE {
		FUNC_BALANCE, // 余额
		FUNC_SALE, // 消费
		FUNC_PREAUTH, // 预授权
		FUNC_AUTHSALE, // 授权完成
		FUNC_AUTHSALEOFF, // 授权完成离线发送
		FUNC_AUTHSETTLE, // 授权完成结算
		FUNC_ADDTO_PREAUTH, // 追加预授权金额
		FUNC_REFUND, // 退货
		FUNC_VOID_SALE, // 消费撤销
		FUNC_VOID_AUTHSALE, // 授权完成撤销
		FUNC_VOID_AUTHSETTLE, // 授权完成结算撤销
		FUNC_VOID_PREAUTH, // 预授权撤销
		FUNC_VOID_REFUND, // 退货撤销
		FUNC_OFFLINE, // 离线交易
		FUNC_ADJUST, // 调整
		FUNC_EP_LOAD, // 圈存
		FUNC_EP_PURCHASE, // 圈提
		FUNC_CASH_EP_LOAD, // 现金圈存
		FUNC_NOT_BIND_EP_LOAD, // 非绑定圈存
		FUNC_INSTALMENT, // 分期付款
		FUNC_VOID_INSTALMENT, // 分期付款撤销
		FUNC_BONUS_IIS_SALE, // 发行方积分消费
		FUNC_VOID_BONUS_IIS_SALE, // 发行方积分消费撤销
		FUNC_BONUS_ALLIANCE, // 联名积分消费
		FUNC_VOID_BONUS_ALLIANCE, // 联名积分消费撤销
		FUNC_ALLIANCE_BALANCE, // 联名查询
		FUNC_ALLIANCE_REFUND, // 联名退货
		FUNC_INTEGRALSIGNIN, // 积分兑换签到
		FUNC_QPBOC, // QPBOC
		FUNC_EC_PURCHASE, // 钱包消费
		FUNC_EC_LOAD, // 钱包充值
		FUNC_EC_LOAD_CASH, // 钱包现金充值
		FUNC_EC_NOT_BIND_OUT, // 钱包非绑定转出
		FUNC_EC_NOT_BIND_IN, // 钱包非绑定转入
		FUNC_EC_VOID_LOAD_CASH, // 取消钱包充值
		FUNC_EC_REFUND, // 钱包退货
		FUNC_EC_BALANCE, // 钱包余额查询
		FUNC_APPOINTMENT_SALE, // 预约消费
		FUNC_VOID_APPOINTMENT_SALE, // 预约消费撤销
		FUNC_MAG_LOAD_CASH, // 磁条卡现金充值
		FUNC_MAG_LOAD_ACCOUNT, // 磁条卡充值
		FUNC_PHONE_SALE, // 电话消费
		FUNC_VOID_PHONE_SALE, // 电话消费撤消
		FUNC_REFUND_PHONE_SALE, // 电话消费退货
		FUNC_PHONE_PREAUTH, // 电话预授权
		FUNC_VOID_PHONE_PREAUTH, // 电话预授权撤消
		FUNC_PHONE_AUTHSALE, // 电话授权完成
		FUNC_PHONE_AUTHSALEOFF, // 电话授权完成离线
		FUNC_VOID_PHONE_AUTHSALE,// 电话授权完成撤消
		FUNC_PHONE_BALANCE,//电话余额查询
		FUNC_ORDER_SALE, // 订购消费
		FUNC_VOID_ORDER_SALE, // 订购消费撤消
		FUNC_ORDER_PREAUTH, // 订购预授权
		FUNC_VOID_ORDER_PREAUTH, // 订购预授权撤消
		FUNC_ORDER_AUTHSALE, // 订购授权完成
		FUNC_VOID_ORDER_AUTHSALE, // 订购授权完成撤消
		FUNC_ORDER_AUTHSALEOFF, // 订购授权完成离线
		FUNC_ORDER_REFUND, // 订购退货
		FUNC_EMV_SCRIPE, // 脚本通知
		FUNC_EMV_REFUND, // 联机IC卡退货
		FUNC_PBOC_LOG, // pboc脱机流水
		FUNC_LOAD_LOG, // 电子现金圈存流水
		FUNC_REVERSAL, // 交易冲正
		FUNC_TC, // 结算冲销
		FUNC_SETTLE, // 结算工作
		/**
		 * Follows the 65 transaction kinds, so its ordinal is 65. Adding a kind before it raises
		 * that number, and reordering shifts every later ordinal.
		 */
		COUNTTRANSTYPECOUNT
	};

	/**
	 * 更新错误码
	 * 
	 * 
	 */
	public enum UPDATEERRORCODE {
		/** 用户取消 */
		CANCEL,
		/** 文件不存在 */
		FILENOTFOUND,
		/** 其他错误 */
		OTHERERROR,
	}

	/**
	 * 更新时，主机响应码
	 * 
	 * 
	 */
	public enum UPDATERESCODE {
		/** 成功 */
		SUCC,
		/** 参数错误 */
		ERRPOR_PARAM,
		/** 命令失败 */
		ERROR_CMD,
		/** 非法命令序列 */
		ERROR_STATUS;

		public static UPDATERESCODE fromString(String code) {
			// Only "00", "01" and "02" map to their own codes; any other string, such as "99",
			// gives ERROR_STATUS, and a null code throws NullPointerException.
			return code.equals("00") ? SUCC : //
					code.equals("01") ? ERRPOR_PARAM : //
							code.equals("02") ? ERROR_CMD : ERROR_STATUS;
		}

		public final String toDisplayName() {
			// The switch covers all four constants, so no current constant returns the empty
			// starting value.
			String ret = "";
			switch (this) {
			case SUCC:
				ret = "成功";
				break;
			case ERRPOR_PARAM:
				ret = "参数错误";
				break;
			case ERROR_CMD:
				ret = "命令失败";
				break;
			case ERROR_STATUS:
				ret = "非法命令序列";
				break;
			}
			return ret;
		}
	}

	/** IC公钥操作 */
	public enum ICPUBLICKEYACTION {
		/**
		 * Uses the same codes, 1 to 5, as ICAIDACTION.
		 */
		CLEAR(1),
		ADD(2),
		DELETE(3),
		READLIST(4),
		READAPPOINT(5);

		private int m_action;

		private ICPUBLICKEYACTION(int action) {
			this.m_action = action;
		}

		public final byte toByte() {
			return (byte) this.m_action;
		}
	}

	public enum ICAIDACTION {
		/** 删除所有旧的AID，并加入新的AID */
		CLEAR(1),
		/** 添加新的AID */
		ADD(2),
		/** 删除一个AID */
		DELETE(3),
		/** 读取所有AID */
		READLIST(4),
		/** 读取一个AID */
		READAPPOINT(5);

		private int m_action;

		private ICAIDACTION(int action) {
			this.m_action = action;
		}

		public final byte toByte() {
			return (byte) this.m_action;
		}
	}

	public enum POSKEYTYPE {
		/**
		 * OK sends 0 and CANCEL sends 6; no other key values are defined.
		 */
		OK(0), CANCEL(6);

		private int m_key;

		private POSKEYTYPE(int key) {
			this.m_key = key;
		}

		public final byte toByte() {
			return (byte) this.m_key;
		}
	}

	/**
	 * 密钥索引
	 * 
	 * 
	 */
	public enum KEYINDEX {
		/**
		 * Each index value equals its ordinal, 0 through 9.
		 */
		INDEX0(0), //
		INDEX1(1), //
		INDEX2(2), //
		INDEX3(3), //
		INDEX4(4), //
		INDEX5(5), //
		INDEX6(6), //
		INDEX7(7), //
		INDEX8(8), //
		INDEX9(9);

		private int m_key;

		private KEYINDEX(int key) {
			this.m_key = key;
		}

		public final byte toByte() {
			return (byte) this.m_key;
		}
	}

	/**
	 * 密钥类型
	 * 
	 * 
	 */
	public enum KEKTYPE {
		/** 单倍长 */
		SIGNALE(1),
		/** 双倍长 */
		DOUBLE(2);

		private int m_kekType;

		private KEKTYPE(int kekType) {
			this.m_kekType = kekType;
		}

		public final byte toByte() {
			return (byte) this.m_kekType;
		}
	}

	/**
	 * MAC算法
	 * 
	 * 
	 */
	public enum MACALG {
		/**
		 * Codes 0, 1 and 2 follow declaration order.
		 */
		UCB(0), X99(1), EBC(2);

		private int m_macAlg;

		private MACALG(int macAlg) {
			this.m_macAlg = macAlg;
		}

		public final byte toByte() {
			return (byte) this.m_macAlg;
		}
	}

	public enum FORCEONLINE {
		/** 不强制上传 */
		NO(0),
		/** 强制上传 */
		YES(1);

		private int m_force;

		private FORCEONLINE(int force) {
			this.m_force = force;
		}

		public final byte toByte() {
			return (byte) this.m_force;
		}
	}

	/**
	 * 是否对PAN进行掩码操作
	 * 
	 * 
	 */
	public enum PANMASK {
		/** 不掩码 */
		NOMASK(0),
		/** 掩码 */
		MASK(1);

		private int m_mask;

		private PANMASK(int mask) {
			this.m_mask = mask;
		}

		public final byte toByte() {
			return (byte) this.m_mask;
		}
	}

	public enum UPDATESTATUS {
		/** 准备升级 */
		BEGIN,
		/** 升级中 */
		UPDATEING,
		/** 已完成 */
		END;
		
		public static UPDATESTATUS frombyte(byte status) {
			// Undoes toByte: 1 gives BEGIN, 2 gives UPDATEING and 3 gives END. A byte of 0, a
			// negative byte or any byte above 3 throws ArrayIndexOutOfBoundsException.
			return UPDATESTATUS.values()[status-1];
		}

		public final byte toByte() {
			// Ordinal plus one, so BEGIN is sent as 1 and END as 3.
			return (byte) (this.ordinal() + 1);
		}
		
		public final String toDisplayName() {
			// Every current constant has a label, so the empty fallback is not returned.
			return this==BEGIN?"准备升级":
				this==UPDATEING?"升级中":
					this==END?"已完成":
						"";
		}
	}
}
