# Bank 0 frame 1: the main script. Entry 0 runs at start-up, entry 1 starts a new game.
.entries start newgame
start:
	iteminfo 1 "金疮药" "疗伤良药，生命增加30。"
	itemstat 1 30 0 0		# HP, stamina, kind 0: spent on use
	iteminfo 2 "人参" "大补元气，体力增加20。"
	itemstat 2 0 20 0
	iteminfo 3 "青锋剑" "锋利的长剑，攻击加5。"
	itemstat 3 5 0 1		# attack, -, kind 1: equipment
	iteminfo 4 "软甲" "贴身软甲，防御加4。"
	itemstat 4 0 4 1		# -, defence, kind 1
	iteminfo 5 "玉佩" "一块温润的玉佩。"
	itemstat 5 0 0 2		# kind 2: no use
	levelstat 0 100 50 10 5		# HP cap, stamina cap, attack, defence
	levelstat 1 120 55 12 6
	levelstat 2 140 60 14 7
	levelstat 3 160 65 16 8
	levelstat 4 180 70 18 9
	levelstat 5 200 75 20 10
	levelstat 6 220 80 22 11
	levelstat 7 240 85 24 12
	levelstat 8 260 90 26 13
	levelstat 9 280 95 28 14
	levelstat 10 300 100 30 15
	enemy 0 60 25 3 1 0		# bandit, beaten only with the sword and the armour: HP, attack, defence, bank 2 card, flees only by chance
	enemy 1 20 8 1 2 1		# wild dog: escape always succeeds
	set 100 0			# the XOR key of banks 1-5
	hud
	end 0
newgame:
	sprite 0 0 2 16 24		# the player: bank 1 image 0, 2 walk frames, 16x24
	state 0 0x10			# active
	pos 0 5 6
	camera 0 0
	stage 1
