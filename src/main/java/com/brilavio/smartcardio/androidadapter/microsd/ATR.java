package com.brilavio.smartcardio.androidadapter.microsd;

/**
 * Holds raw ATR characters and, after parse(), the interface-byte groups and a four-byte PPS
 * request built from the first group carrying TA.
 */
public class ATR
{
	char[] valATR;
	int lengthATR;
	
	int nbHistBytes;
	/**
	 * Room for ten interface-byte groups; parse() stops chaining TD bytes once the last slot is
	 * filled.
	 */
	T_INDEX[] Ti = new T_INDEX[10];
	char[] PPScommand = new char[4];
	boolean forceT1 = false;
	/*
	 * Return the ATR in one String
	 */
	public String toString() {
		String ret="ATR\n";
		ret+="[valATR (length="+lengthATR+") = "+MSDUtils.To_Hex(valATR, lengthATR)+"\n";
		ret+="nbHistBytes="+nbHistBytes+"\n";
		ret+="PPSindex="+PPSindex+"\n";
		for(int i=0; i<10; i++) {
			if(Ti[i]!=null)
				ret+="\tTi["+i+"] "+Ti[i].toString()+"\n";
			else
				ret+="\tTi["+i+"] (null)\n";
		}
		ret+="PPS command = "+MSDUtils.To_Hex(PPScommand, 4)+"\n";
		ret+="]";
		return ret;
	}
	
	/*
	Construction from the raw ATR bytes
	*/
	public ATR(char[] val)
	{
		valATR = val;
		lengthATR = val.length;
	}
	
	int PPSindex;
	
	public int getPPSindex() {
		return PPSindex;
	}

	public void setPPSindex(int pPSindex) {
		PPSindex = pPSindex;
	}

	public char[] getPPScommand() {
		return PPScommand;
	}

	public void setPPScommand(char[] pPScommand) {
		PPScommand = pPScommand;
	}

	public boolean isForceT1() {
		return forceT1;
	}

	public void setForceT1(boolean forceT1) {
		this.forceT1 = forceT1;
	}

	/**
	* Parses the ATR
	*/
	public void parse()
	{
		// Indexed by the low nibble of TA; unset entries stay 0.
		long[] Di=new long[16];
		Di[1]=1;
		Di[2]=2;
		Di[3]=4;
		Di[4]=8;
		Di[5]=16;
		Di[6]=32;
		Di[7]=64;
		Di[8]=12;
		Di[9]=20;
		//Di[Ta & 0XF] == 0...15
		long[] Fi=new long[16];
		Fi[0]=372;
		Fi[1]=372;
		Fi[2]=558;
		Fi[3]=744;
		Fi[4]=1116;
		Fi[5]=1488;
		Fi[6]=1860;
		Fi[9]=512;
		Fi[10]=768;
		Fi[11]=1024;
		Fi[12]=1536;
		Fi[13]=2048;
		//Fi[Ta >> 4]== 0...15
		long[] Clk_max=new long[16];
		Clk_max[0] = 4000;
		Clk_max[1] = 5000;
		Clk_max[2] = 6000;
		Clk_max[3] = 8000;
		Clk_max[4] = 12000;
		Clk_max[5] = 16000;
		Clk_max[6] = 20000;
		Clk_max[9] = 5000;
		Clk_max[10] = 7500;
		Clk_max[11] = 10000;
		Clk_max[12] = 15000;
		Clk_max[13] = 20000;
		//Clk_max[Ta >> 4]
		
		//# history bytes
		nbHistBytes = valATR[1] & 0x0F;		
		
		//First Ti is described by the format byte T0
		Ti[0] = new T_INDEX((valATR[1]&0x10)>>4, (valATR[1]&0x20)>>5, 
  									(valATR[1]&0x40)>>6, (valATR[1]&0x80)>>7);
		int i = 0;
		int nextIndex = 2;
		do {
			// TA
			if(Ti[i].isTA!=0) {
				// Example: TA 0x13 gives D=Di[3]=4, F=Fi[1]=372 and clkMax=5000.
				Ti[i].D=Di[valATR[nextIndex] & 0xF];
				Ti[i].F=Fi[(valATR[nextIndex] & 0xF0)>>4];
				Ti[i].clkMax=Clk_max[(valATR[nextIndex] & 0xF0)>>4];
				Ti[i].TA=valATR[nextIndex];
				nextIndex++;
			} 
			// TB
			if(Ti[i].isTB!=0) {
	  			nextIndex++;
			}
			// TC
			if(Ti[i].isTC!=0) {
	  			nextIndex++;
			}
			// TD
			if(Ti[i].isTD!=0) {
				Ti[i].TD = valATR[nextIndex];
				// Low nibble of TD names the protocol; its high nibble flags the next group.
				Ti[i].protocol = valATR[nextIndex]&0xF;
				if(i+1==Ti.length)
					break;
				++i;
				//Construct next Ti
				Ti[i] = new T_INDEX((valATR[nextIndex] & 0x10)>>4, 
										(valATR[nextIndex] & 0x20)>>5,
										(valATR[nextIndex] & 0x40)>>6,
										(valATR[nextIndex] & 0x80)>>7);
				nextIndex++;
			}
		
		} while((nextIndex<lengthATR-nbHistBytes-1)&&(i<=Ti.length));
				
		// Only the first group with TA is used for the PPS request.
		for(int j=0; j<=i; j++) {
			if(Ti[j].isTA!=0) {
				PPSindex = searchPPSIndex(Ti[j]);
				
				// PPS frame: PPSS 0xFF, PPS0 with bit 4 set to announce PPS1, PPS1 the raw TA,
				// then a check byte.
				PPScommand[0] = 0xFF;
				if(isForceT1())
					PPScommand[1] = 0x11;
				else
					PPScommand[1] = (char) (0x10|Ti[j].protocol);
				PPScommand[2] = Ti[j].TA;
				// PPScommand[3] still holds its earlier value in this XOR, so the check byte
				// depends on what was there before.
				PPScommand[3] = (char) (PPScommand[0]^PPScommand[1]^PPScommand[2]^PPScommand[3]);
				break;
			}
		}
	}
	
	
	/**
	 * Index sums F position times 9, D position and a clock offset; e.g. F=512, D=4, clkMax 8000
	 * gives 27+2+301=330.
	 */
	private int searchPPSIndex(T_INDEX ti)
	{
		// different values of F supported by the terminal
		long[] F_Incomm={372, 558, 744, 512, 768};
		// different values of D supported by the terminal
		long[] D_Incomm={1, 2, 4, 8, 16, 32, 64, 12, 20};
		// different Clock values
		long Clk_Incomm[]={3937, 4500, 5250, 6300, 7875};
		// Clk indices
		int Clk_PPS_index[]={1, 101, 201, 301, 401};

		int index_PPS_F=0;
		int i;
		for(i=0; i<5; i++) {
			if(ti.F==(F_Incomm[i])) {
				index_PPS_F=i*9;
				break;
			}
		}
		
		int index_PPS_D=0;
		for(i=0; i<9; i++) {
			if(ti.D==(D_Incomm[i])) {
				index_PPS_D=i;
				break;
			}
		}
		
		// Clk ==> Clk of the smartcard
		int index_PPS_Clk=1;
		// Scans from the highest clock down and skips index 0, so clkMax up to 4500 keeps offset
		// 1.
		for(i=4; i>0; i--) {
			if(ti.clkMax > Clk_Incomm[i]) {
				index_PPS_Clk=Clk_PPS_index[i];
				break; // stop.
			}
		}

		return index_PPS_F+index_PPS_D+index_PPS_Clk;
		
	}	
	
	/**
	 * Analysis of PPS
	 * @param cRet
	 * @param responseLen
	 * @param response
	 * @param command
	 * @return 0 on success, 1 if cRet is not 0, 2 if the response length is not 4,
	 *         3 + index of the first mismatching byte otherwise
	 */
	public static int analysePPS(char cRet, int responseLen, char[] response, char[] command) {
		if(cRet==0) {
			if(responseLen==4) {
				// Each response byte must equal the matching command byte.
				for(int i=0; i<4; i++)
					if(response[i]!=command[i])
						return 3+i;
				return 0;
			}
			return 2;
		} else {
			return 1;
		}
	}

}
