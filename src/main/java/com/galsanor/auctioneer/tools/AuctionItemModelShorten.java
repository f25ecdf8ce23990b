package com.galsanor.auctioneer.tools;

import com.galsanor.auctioneer.classes.AuctionItemModel;
import com.galsanor.auctioneer.classes.ConfirmedSteps;
import com.galsanor.auctioneer.classes.UserContextInfo;

import java.util.ArrayList;
import java.util.Date;

//для кэширования данных об аукционе
public class AuctionItemModelShorten {

	//идентификатор аукциона
	public int AuctionId;

	//данные пользователя, авторизованного в текущей сессии
	public UserContextInfo UserData;
	
	//дата и время, для которых сформирована данная модель данных (по времени сервера) 
	public Date CurrentServerDate;
	
	//дата окончания текущего шага торгов
	public Date StepEndDate;
	
	//признак того, что пользователь может быть участником данного аукциона
	public Boolean CanEnterToAuction;
	
	//подтвержденные/отменненые шаги
	public ArrayList<ConfirmedSteps> ConfirmedSteps;
	
	//номер текущего шага продажи
	public int CurrentStepNumber;
	
	//цена, по которой совершена последняя сделка
	public Double LastConfirmedPrice;
	
	//текущая цена (цена, по которой можно совершить последнюю сделку, 
	//если совершить ее именно сейчас и до тех пор, пока текущая цена 
	//не изменилась вследствие действий администратора аукциона) 
	public Double CurrentAuctionPrice;
	
	//описание расчёта изменения цены шага
	public String StepCostDeltaCalcDescription;
	
	//имя состояния шага продажи
	public String Status;

	//описание состояния
	public String StatusText;
	
	//расширенное описание состояния
	public String StatusDescription;

	/**
	 * Copies every cached field onto the full model. ConfirmedSteps, UserData and the dates are
	 * shared references, so later changes to them show in both objects.
	 */
	public void applyTo(AuctionItemModel destItem){
		destItem.AuctionId = this.AuctionId;
		destItem.CanEnterToAuction = this.CanEnterToAuction;
		destItem.CurrentStepNumber = this.CurrentStepNumber;
		destItem.LastConfirmedPrice = this.LastConfirmedPrice;
		destItem.CurrentAuctionPrice = this.CurrentAuctionPrice;
		destItem.StepCostDeltaCalcDescription = this.StepCostDeltaCalcDescription;
		destItem.Status = this.Status;
		destItem.StatusText = this.StatusText;
		destItem.StatusDescription = this.StatusDescription;
		destItem.CurrentServerDate = this.CurrentServerDate;
		destItem.StepEndDate = this.StepEndDate;
		destItem.ConfirmedSteps = this.ConfirmedSteps;
		destItem.UserData = this.UserData;
	}
}
