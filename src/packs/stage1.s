# Stage 1, bank 4 frame 2. Entry 0 runs when the stage starts; entry n when the player steps on
# a tile flagged 0x10+n (stage1.map).
.entries start talk chest pickup fight inn scene gate
start:
	sprite 1 2 1 16 24		# the old man: bank 1 image 2
	state 1 0x10
	pos 1 9 9
	end 0

talk:
	say 1 "老伯：少侠请留步，听老汉说几句。"	# portrait: bank 1 image 1
	note 0 "老伯上下打量着你。"
	clear 1
	choice 1 "问路" "打听进城的路。"
	choice 1 "问人" "打听近来的可疑之人。"
	choice 1 "问店" "打听哪里可以歇脚。"
	choice 1 "闲谈" "随便聊聊家常。"
	choice 1 "告辞" "拜别老伯。"
	choose 1 "向老伯打听："		# the choice lands in variable 1
	if 1 = 0 talk1
	say 1 "老伯：往东南走，过了那道门便是官道。"
	end 0
talk1:
	if 1 = 1 talk2
	say 1 "老伯：东边的山贼营地去不得。"
	end 0
talk2:
	if 1 = 255 talk3
	say 0 "你没有开口，转身离开了。"
	end 0
talk3:
	say 1 "老伯：少侠慢走。"
	end 0

chest:
	if 70 = 0 chest1		# opened before
	set 70 1
	item 3 1
	tile 12 6 0
chest1:
	end 0

pickup:
	if 71 = 0 pickup1
	set 71 1
	say 0 "地上有一个包袱。"
	item 1 1
	item 1 1
	item 2 1
	item 4 1
	item 5 1
	tile 3 10 0
pickup1:
	end 0

fight:
	say 0 "山贼：此山是我开！"
	call battle
	end 0
battle:
	battle 0 80			# 6 escaped, 7 lost, 8 won
	if 80 = 8 battle1
	add 201 100
	say 0 "你打败了山贼，得到一百两银子。"
	level 1
	ret
battle1:
	if 80 = 7 battle2
	end 7				# game over
battle2:
	say 0 "你逃走了。"
	ret

inn:
	say 0 "店家：客官歇歇脚吧。"
	module 1 81			# bank 5 frame 0 refills HP and answers 1
	if 81 = 1 inn1
	say 0 "你歇息了一晚，生命已恢复。"
inn1:
	end 0

scene:
	if 72 = 0 scene1
	set 72 1
	scroll 9 7
	walk 0 14 17
	frame 1 2			# the old man turns
	slide 3 0 0 2			# a picture falls
	say 0 "远处的官道上尘土飞扬。"
	slide 3 0 0 3			# and rises again
	slide 4 0 0 4			# a picture replaces the map
	view 1
	note 0 "一队官兵疾驰而过。"
	slide 4 0 0 5
	screen 0
	note 0 "天色渐渐暗了下来。"
	view 1
	items 82 "行囊" 1		# look only
	clearsprites			# the old man has gone home
	tile 9 9 0
	tile 9 10 0
scene1:
	end 0

gate:
	say 0 "出了这道门便是官道。"
	set 114 1			# the first purchase gate
	stage 2
